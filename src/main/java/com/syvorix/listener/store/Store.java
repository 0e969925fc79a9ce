/*
 * Contract for listener stores; SwitchingStore treats add returning false as full.
 */
package com.syvorix.listener.store;

import com.syvorix.compat.java.util.function.Consumer;

public interface Store<T> {
    void forEach(Consumer<? super T> ac);

    boolean add(T t);

    Object[] toArray();

    void clear();

    boolean remove(T t);

    boolean isEmpty();
}
