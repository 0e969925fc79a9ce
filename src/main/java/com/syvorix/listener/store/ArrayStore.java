/*
 * Fixed store of up to 50 listeners in slots, compared by identity; remove leaves gaps that later
 * adds refill.
 */
package com.syvorix.listener.store;

import com.syvorix.compat.java.util.function.Consumer;

public class ArrayStore<T> implements Store<T> {

    private final T[] slots = (T[]) new Object[50];

    public void forEach(Consumer<? super T> ac) {
        for (int i = 0; i < 50; i++) {
            if (slots[i] != null) {
                ac.accept(slots[i]);
            }
        }
    }

    @Override
    public boolean add(T t) {
        // Returns false only when all 50 slots hold other objects, which SwitchingStore answers by
        // upgrading. Example: with slots [A, empty, B], add(B) sees slot 1 empty, the inner scan
        // finds B at slot 2, and true is returned without storing a second copy.
        for (int i = 0; i < 50; i++) {
            if (slots[i] == t) {
                return true;
            }
            if (slots[i] == null) {
                for (int j = i + 1; j < 50; j++) {
                    if (slots[j] == t) {
                        return true;
                    }
                }
                slots[i] = t;
                return true;
            }
        }
        return false;
    }

    @Override
    public Object[] toArray() {
        // count() sizes the result exactly, so the copy has no gaps and keeps slot order.
        Object[] arr2 = new Object[count()];
        int count = 0;
        for (int i = 0; i < 50; i++) {
            if (slots[i] != null) {
                arr2[count++] = slots[i];
            }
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
        for (int i = 0; i < 50; i++) {
            if (slots[i] == t) {
                slots[i] = null;
                return true;
            }
        }
        return false;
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
