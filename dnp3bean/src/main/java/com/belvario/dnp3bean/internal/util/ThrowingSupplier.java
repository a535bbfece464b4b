package com.belvario.dnp3bean.internal.util;

// exception throwing version of Supplier
@FunctionalInterface
public interface ThrowingSupplier<T> {
    /**
     * Lets resource creation throw checked exceptions to the caller of tryAcquire.
     */
    T get() throws Exception;
}
