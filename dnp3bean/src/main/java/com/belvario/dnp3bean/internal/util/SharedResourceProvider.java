/*
 * Reference-counted sharing of AutoCloseable resources by key. The first acquire for a key builds
 * the resource from the supplier, later acquires reuse it and raise a counter, and release closes
 * and forgets the resource once the count reaches zero. One lock guards the map and all counters,
 * and the supplier runs while holding it, so a slow supplier blocks every other acquire and
 * release. The key-less overloads pass null, which HashMap accepts as a key, so all of their
 * callers share one resource.
 */
package com.belvario.dnp3bean.internal.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

//synchronized, one global lock
public final class SharedResourceProvider<R extends AutoCloseable> {

    private final Object lock = new Object();
    /**
     * An entry exists only while its count is above zero.
     */
    private final Map<Object, ResourceAndCounter<R>> resourcesAndCountersByKey = new HashMap<>();

    public SharedResource<R> acquire(Supplier<R> resourceSupplier) {
        return acquire(null, resourceSupplier);
    }

    public SharedResource<R> acquire(Object resourceKey, Supplier<R> resourceSupplier) {

        synchronized (lock) {
            // On a hit the supplier is not called, so a different supplier for the same key still
            // gets the first resource.
            ResourceAndCounter<R> resourceAndCounter = resourcesAndCountersByKey.get(resourceKey);
            if (resourceAndCounter != null) {
                resourceAndCounter.increaseUsers();
            } else {
                // If the supplier throws, nothing is stored, and the next acquire for that key
                // tries again.
                resourceAndCounter = new ResourceAndCounter<>(resourceSupplier.get());
                resourcesAndCountersByKey.put(resourceKey, resourceAndCounter);
            }
            return new SharedResource<>(resourceAndCounter.resource, this, resourceKey);
        }
    }

    public SharedResource<R> tryAcquire(
            ThrowingSupplier<R> resourceSupplier
    ) throws Exception {
        return tryAcquire(null, resourceSupplier);
    }

    public SharedResource<R> tryAcquire(
            Object resourceKey,
            ThrowingSupplier<R> resourceSupplier
    ) throws Exception {

        synchronized (lock) {
            ResourceAndCounter<R> resourceAndCounter = resourcesAndCountersByKey.get(resourceKey);
            if (resourceAndCounter != null) {
                resourceAndCounter.increaseUsers();
            } else {
                // Checked exceptions from the supplier leave tryAcquire and leave the map
                // untouched.
                resourceAndCounter = new ResourceAndCounter<>(resourceSupplier.get());
                resourcesAndCountersByKey.put(resourceKey, resourceAndCounter);
            }
            return new SharedResource<>(resourceAndCounter.resource, this, resourceKey);
        }
    }

    @SuppressWarnings("resource")
    void release(Object resourceKey) {
        synchronized (lock) {
            ResourceAndCounter<?> resourceAndCounter = resourcesAndCountersByKey.get(resourceKey);
            if (resourceAndCounter == null) {
                // Thrown for a key never acquired, or one whose last share was already released
                // and removed.
                throw new IllegalStateException("Attempting to release resource that was not acquired.");
            }
            resourceAndCounter.decreaseUsers();
            if (resourceAndCounter.numResourceUsers == 0) {
                try {
                    // Close failures are ignored and the entry is still removed, so a later
                    // acquire creates a new resource.
                    resourceAndCounter.resource.close();
                } catch (Exception ignore) {
                }
                resourcesAndCountersByKey.remove(resourceKey);
            }
        }
    }

    private static class ResourceAndCounter<R extends AutoCloseable> {

        private final R resource;
        /**
         * Starts at 1 for the acquirer that created the resource, and is only changed under the
         * provider's lock.
         */
        private int numResourceUsers;

        public ResourceAndCounter(R resource) {
            this.resource = resource;
            this.numResourceUsers = 1;
        }

        public void increaseUsers() {
            numResourceUsers++;
        }

        public void decreaseUsers() {
            numResourceUsers--;
        }
    }
}
