/*
 * Contract for stores of weakly held listeners, taking either the listener or an existing
 * IdentityWeakReference to it.
 */
package com.syvorix.listener.store;

import com.syvorix.compat.java.util.function.Consumer;
import com.syvorix.utils.memory.IdentityWeakReference;

public interface RefStore<T> {
    void forEach(Consumer<? super IdentityWeakReference<? extends T>> ac);

    boolean add(IdentityWeakReference<? extends T> t);

    boolean add(T t);

    Object[] toArray();

    void clear();

    boolean remove(T t);

    boolean isEmpty();
}
