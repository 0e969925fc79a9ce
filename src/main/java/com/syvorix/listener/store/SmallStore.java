/*
 * Holds up to five listeners in five fields, compared by identity; add returns false once all five
 * are taken, which SwitchingStore answers by moving to a larger store.
 */
package com.syvorix.listener.store;

import com.syvorix.compat.java.util.function.Consumer;

public class SmallStore<T> implements Store<T> {

    private T first, second, third, fourth, fifth;

    public void forEach(Consumer<? super T> ac) {
        if (first != null) {
            ac.accept(first);
        }
        if (second != null) {
            ac.accept(second);
        }
        if (third != null) {
            ac.accept(third);
        }
        if (fourth != null) {
            ac.accept(fourth);
        }
        if (fifth != null) {
            ac.accept(fifth);
        }
    }

    @Override
    public boolean add(T t) {
        // The duplicate check runs before filling, so an object already held is reported as added
        // without taking a second field.
        if (contains(t)) {
            return true;
        }
        // The first empty field in order is filled, so a field freed by remove is reused. Example:
        // add A, B and C, remove A, then add D; D lands in first and toArray gives [D, B, C].
        if (first == null) {
            first = t;
            return true;
        }
        if (second == null) {
            second = t;
            return true;
        }
        if (third == null) {
            third = t;
            return true;
        }
        if (fourth == null) {
            fourth = t;
            return true;
        }
        if (fifth == null) {
            fifth = t;
            return true;
        }
        // All five fields hold other objects.
        return false;
    }

    @Override
    public Object[] toArray() {
        // size() counts non-null fields, so the array is exact and is filled in field order with
        // no gaps.
        final int size = size();
        Object[] arr = new Object[size];
        int index = 0;
        if (first != null) {
            arr[index++] = first;
        }
        if (second != null) {
            arr[index++] = second;
        }
        if (third != null) {
            arr[index++] = third;
        }
        if (fourth != null) {
            arr[index++] = fourth;
        }
        if (fifth != null) {
            arr[index++] = fifth;
        }
        return arr;
    }

    @Override
    public void clear() {
        first = second = third = fourth = fifth = null;
    }

    @Override
    public boolean remove(T t) {
        // add never stores an object twice, so clearing the first matching field removes it fully.
        if (first == t) {
            first = null;
            return true;
        }
        if (second == t) {
            second = null;
            return true;
        }
        if (third == t) {
            third = null;
            return true;
        }
        if (fourth == t) {
            fourth = null;
            return true;
        }
        if (fifth == t) {
            fifth = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return first == null && second == null && third == null && fourth == null && fifth == null;
    }

    public boolean contains(T t) {
        return first == t || second == t || third == t || fourth == t || fifth == t;
    }

    public int size() {
        int i = 0;
        if (first != null) {
            i++;
        }
        if (second != null) {
            i++;
        }
        if (third != null) {
            i++;
        }
        if (fourth != null) {
            i++;
        }
        if (fifth != null) {
            i++;
        }
        return i;
    }
}
