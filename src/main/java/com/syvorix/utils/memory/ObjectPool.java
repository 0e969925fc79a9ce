/*
 * Bounded stack of reusable instances. acquire pops the most recently released one or asks the
 * factory for a new one. release keeps an instance only while fewer than maxSize are stored.
 */
package com.syvorix.utils.memory;

import com.syvorix.utils.memory.pool.ObjectFactory;

import java.util.ArrayList;
import java.util.List;

public class ObjectPool<T> {

    private final List<T> pool;
    private final ObjectFactory<T> factory;
    private final int maxSize;

    public ObjectPool(ObjectFactory<T> factory, int maxSize) {
        this.factory = factory;
        this.maxSize = maxSize;
        pool = new ArrayList<>(maxSize);
    }

    // Reuses a pooled instance if there is one, otherwise creates a new one
    public T acquire() {
        synchronized (pool) {
            if (!pool.isEmpty()) {
                return pool.remove(pool.size()-1);
            }
        }
        // Creation happens outside the lock, so other threads can use the pool meanwhile.
        return factory.create();
    }

    public void release(T set) {
        synchronized (pool) {
            // Once the pool is full, released instances are dropped. Duplicates are not checked.
            if (pool.size() < maxSize) {
                pool.add(set);
            }
        }
    }
}
