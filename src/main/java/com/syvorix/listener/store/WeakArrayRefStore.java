/*
 * Holds up to 50 weak listener references in fixed slots, matched by referent identity. A slot
 * whose listener has been collected is free for add, but it still counts for toArray, count and
 * isEmpty until remove or clear empties it.
 */
package com.syvorix.listener.store;

import com.syvorix.compat.java.util.function.Consumer;
import com.syvorix.utils.memory.IdentityWeakReference;

public class WeakArrayRefStore<T> implements RefStore<T> {

    private final IdentityWeakReference<? extends T>[] slots = (IdentityWeakReference<? extends T>[]) new IdentityWeakReference[50];

    @Override
    public void forEach(Consumer<? super IdentityWeakReference<? extends T>> ac) {
        for (int i = 0; i < 50; i++) {
            if (slots[i] != null) {
                ac.accept(slots[i]);
            }
        }
    }

    @Override
    public boolean add(IdentityWeakReference<? extends T> t) {
        // obj is null when t is already cleared; it then matches the first cleared slot, and t is
        // reported present without being stored.
        final T obj = t.get();
        for (int i = 0; i < 50; i++) {
            if (slots[i] != null && slots[i].get() == obj) {
                return true;
            }
            // An empty or cleared slot is reused only after the later slots are checked, because
            // gaps left by remove or by collection can sit before an existing entry.
            if (slots[i] == null || slots[i].get() == null) {
                // make sure the value isn't already stored in a later slot
                for (int j = i + 1; j < 50; j++) {
                    if (slots[j] != null && slots[j].get() == obj) {
                        return true;
                    }
                }

                slots[i] = t;
                return true;
            }
        }
        // All 50 slots hold live references to other listeners; SwitchingRefStore then upgrades.
        return false;
    }

    @Override
    public boolean add(T t) {
        for (int i = 0; i < 50; i++) {
            if (slots[i] != null && slots[i].get() == t) {
                return true;
            }
            if (slots[i] == null || slots[i].get() == null) {
                // make sure the value isn't already stored in a later slot
                for (int j = i + 1; j < 50; j++) {
                    if (slots[j] != null && slots[j].get() == t) {
                        return true;
                    }
                }

                slots[i] = new IdentityWeakReference<T>(t);
                return true;
            }
        }
        return false;
    }

    @Override
    public Object[] toArray() {
        // Cleared references are still counted and copied, so callers must check get();
        // ListenerManager.dispatch skips entries whose referent is null.
        Object[] arr2 = new IdentityWeakReference[count()];
        int count = 0;
        for (int i = 0; i < 50; i++) {
            IdentityWeakReference<? extends T> t = slots[i];
            if (t != null) {
                arr2[count++] = t;
            }
        }
        // count() and the loop read the same slots, so a mismatch means the slots changed during
        // the copy.
        if (arr2.length != count) {
            throw new IllegalStateException();
        }
        return arr2;
    }

    @Override
    public void clear() {
        for (int i = 0; i < 50; i++) {
            slots[i] = null;
        }
    }

    @Override
    public boolean remove(T t) {
        boolean removed = false;
        for (int i = 0; i < 50; i++) {
            // Every slot whose referent is t or already collected is emptied, so true can mean
            // that only cleared entries were dropped; ListenerManager still rebuilds its weak
            // snapshot in that case.
            if (slots[i] != null && (slots[i].get() == null || slots[i].get() == t)) {
                slots[i] = null;
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < 50; i++) {
            if (slots[i] != null) {
                return false;
            }
        }
        return true;
    }

    public int count() {
        int count = 0;
        for (int i = 0; i < 50; i++) {
            if (slots[i] != null) {
                count++;
            }
        }
        return count;
    }
}
