/*
 * Creates the instances ObjectPool hands out when it has none stored.
 */
package com.syvorix.utils.memory.pool;

public interface ObjectFactory<T> {
    T create();
}
