/*
 * Weak-reference store that grows by swapping its delegate from WeakValueSet to WeakArrayRefStore
 * to WeakSetRefStore, copying stored references across whenever add reports the current delegate
 * full.
 */
package com.syvorix.listener.store;

import com.syvorix.compat.java.util.function.Consumer;
import com.syvorix.utils.memory.IdentityWeakReference;

public class SwitchingRefStore<T> implements RefStore<T> {

    private RefStore<T> delegate = new WeakValueSet<>();

    @SuppressWarnings("unchecked")
    private void insertRef(IdentityWeakReference t) {
        // Existing reference objects are moved as they are, not wrapped again.
        delegate.add(t);
    }

    @SuppressWarnings("unchecked")
    private void upgrade() {
        final RefStore<T> prev = delegate;
        final RefStore<T> next;
        if (prev instanceof WeakValueSet) {
            next = new WeakArrayRefStore<>();
        } else if (prev instanceof WeakArrayRefStore) {
            next = new WeakSetRefStore<>();
        } else {
            throw new IllegalStateException("Invalid Set of class " + prev.getClass());
        }
        // Set before the copy so that insertRef adds into the new store.
        delegate = next;
        prev.forEach(this::insertRef);
    }

    @Override
    public void forEach(Consumer<? super IdentityWeakReference<? extends T>> ac) {
        delegate.forEach(ac);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean add(IdentityWeakReference<? extends T> t) {
        // WeakSetRefStore.add always returns true, so a single call upgrades at most twice before
        // it succeeds.
        while (!delegate.add(t)) {
            upgrade();
        }
        return true;
    }

    @Override
    public boolean add(T t) {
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
