/*
 * Unbounded store that keeps listeners in a list ordered by hashCode, found by binary search
 * followed by an identity scan among equal hashes.
 */
package com.syvorix.listener.store;

import com.syvorix.compat.java.util.function.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortedStore<T> implements Store<T> {

    private static final Comparator<Object> COMPARATOR = SortedStore::compareByHash;

    /**
     * Nulls sort after every non-null value; Integer.compare avoids the overflow that subtracting
     * hashes could give.
     */
    private static int compareByHash(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            return o1 == null ? 1 : -1;
        }
        return Integer.compare(o1.hashCode(), o2.hashCode());
    }

    private final ArrayList<T> arr = new ArrayList<>(50);

    public void forEach(Consumer<? super T> ac) {
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i) != null) {
                ac.accept(arr.get(i));
            }
        }
    }

    private int indexOf(Object t) {
        int idx = Collections.binarySearch(arr, t, COMPARATOR);
        if (idx < 0) {
            return idx;
        }
        // binarySearch lands on some element with the same hash, not necessarily t, so both scans
        // walk the run of equal hashes looking for t itself.
        int hash = t.hashCode();
        for (int left = idx; left >= 0 && arr.get(left).hashCode() == hash; left--) {
            if (arr.get(left) == t) {
                return left;
            }
        }
        for (int left = idx + 1; left < arr.size() && arr.get(left).hashCode() == hash; left++) {
            if (arr.get(left) == t) {
                return left;
            }
        }
        // Not found, so -idx - 1 encodes idx as the insertion point. Example: hashes [3, 5, 5, 9]
        // and an absent t of hash 5; the search hits 1, the scans stop at 0 and 3, -2 is returned,
        // and add inserts at ~(-2) = 1.
        return -idx - 1;
    }

    @Override
    public boolean add(T t) {
        final int idx = indexOf(t);
        if (idx < 0) {
            arr.add(~idx, t);
        }
        // Always true, so this store never reports full and SwitchingStore upgrades no further.
        return true;
    }

    @Override
    public Object[] toArray() {
        Object[] arr2 = new Object[arr.size()];
        int count = 0;
        for (int i = 0; i < arr.size(); i++) {
            T t = arr.get(i);
            if (t != null) {
                arr2[count++] = t;
            }
        }
        return arr2;
    }

    @Override
    public void clear() {
        arr.clear();
    }

    @Override
    public boolean remove(T t) {
        final int idx = indexOf(t);
        if (idx >= 0) {
            arr.remove(idx);
            return true;
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return arr.isEmpty();
    }

}
