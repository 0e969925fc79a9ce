/*
 * Store that grows by swapping its delegate: the five-field SmallStore, then the 50-slot
 * ArrayStore, then the unbounded SortedStore, copying the held listeners across on each switch.
 */
package com.syvorix.listener.store;

import com.syvorix.compat.java.util.function.Consumer;

public class SwitchingStore<T> implements Store<T> {

    private Store<T> delegate = new SmallStore<>();

    private void insert(Object t) {
        delegate.add((T) t);
    }

    @SuppressWarnings("unchecked")
    private void upgrade() {
        final Store<T> prev = delegate;
        final Store<T> next;
        if (prev instanceof SmallStore) {
            next = new ArrayStore<>();
        } else if (prev instanceof ArrayStore) {
            next = new SortedStore<>();
        } else {
            throw new IllegalStateException("Invalid Set of class " + prev.getClass());
        }
        // delegate is replaced before the copy, so insert writes into the new store; each step
        // holds more than the one before, so the copy always fits.
        delegate = next;
        prev.forEach(this::insert);
    }

    @Override
    public void forEach(Consumer<? super T> ac) {
        delegate.forEach(ac);
    }

    @Override
    public boolean add(T t) {
        // Example: a sixth add fails on SmallStore, upgrade copies the five into ArrayStore, and
        // the retry succeeds.
        while (!delegate.add(t)) {
            upgrade();
        }
        return true;
    }

    @Override
    public Object[] toArray() {
        return delegate.toArray();
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public boolean remove(T t) {
        return delegate.remove(t);
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

}
