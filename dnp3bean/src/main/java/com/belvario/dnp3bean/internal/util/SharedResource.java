/*
 * Handle through which one user reaches a resource shared by SharedResourceProvider. Closing the
 * handle releases that user's share under its key, and the provider closes the resource once no
 * shares remain.
 */
package com.belvario.dnp3bean.internal.util;

public final class SharedResource<R extends AutoCloseable> implements AutoCloseable {

    private final R resource;
    private final SharedResourceProvider<R> sharedResourceProvider;
    private final Object key;

    SharedResource(R resource, SharedResourceProvider<R> sharedResourceProvider, Object key) {
        this.resource = resource;
        this.sharedResourceProvider = sharedResourceProvider;
        this.key = key;
    }

    public R get() {
        return resource;
    }

    @Override
    public void close() {
        // Each call counts as one release for the key, whichever handle makes it.
        sharedResourceProvider.release(key);
    }
}
