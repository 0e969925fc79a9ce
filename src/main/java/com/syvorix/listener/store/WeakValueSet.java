/*
 * Keeps at most five references in fixed slots rather than a collection, so adding, looking up and
 * removing each check all five slots in turn. A slot is empty when null, but it may also hold a
 * reference whose referent has been collected; add treats such a slot as free, while forEach,
 * size, toArray and isEmpty still count it. Membership is decided by comparing referents with ==,
 * never with equals. remove also empties cleared slots, which makes it the only method besides
 * clear that drops collected references.
 */
package com.syvorix.listener.store;

import com.syvorix.compat.java.util.function.Consumer;
import com.syvorix.utils.memory.IdentityWeakReference;

// Holds up to five weak references, compared by identity of their referents
public class WeakValueSet<T> implements RefStore<T> {

    /**
     * Each slot is null (free), a live reference, or a cleared reference waiting to be reused or
     * removed.
     */
    private IdentityWeakReference<? extends T> first, second, third, fourth, fifth;

    @Override
    public void forEach(Consumer<? super IdentityWeakReference<? extends T>> a) {
        // Visits cleared references too, in slot order from first to fifth, so the consumer must
        // expect get() to return null.
        if (first != null) a.accept(first);
        if (second != null) a.accept(second);
        if (third != null) a.accept(third);
        if (fourth != null) a.accept(fourth);
        if (fifth != null) a.accept(fifth);
    }

    @Override
    public boolean add(IdentityWeakReference<? extends T> item) {
        // If the referent is already present the call succeeds without storing a second reference;
        // a reference whose referent is already cleared fails this check and is stored like a new
        // one.
        if (containsReference(item)) return true;
        if (first == null || first.get() == null) {
            first = item;
            return true;
        }
        if (second == null || second.get() == null) {
            second = item;
            return true;
        }
        if (third == null || third.get() == null) {
            third = item;
            return true;
        }
        if (fourth == null || fourth.get() == null) {
            fourth = item;
            return true;
        }
        if (fifth == null || fifth.get() == null) {
            fifth = item;
            return true;
        }
        // All five slots hold live referents, so nothing is stored and the caller learns the set
        // is full.
        return false;
    }

    @Override
    public boolean add(T item) {
        // Identity check: an equal but distinct object is still added as a separate entry.
        if (contains(item)) return true;
        if (first == null || first.get() == null) {
            first = new IdentityWeakReference<T>(item);
            return true;
        }
        if (second == null || second.get() == null) {
            second = new IdentityWeakReference<T>(item);
            return true;
        }
        if (third == null || third.get() == null) {
            third = new IdentityWeakReference<T>(item);
            return true;
        }
        if (fourth == null || fourth.get() == null) {
            fourth = new IdentityWeakReference<T>(item);
            return true;
        }
        if (fifth == null || fifth.get() == null) {
            fifth = new IdentityWeakReference<T>(item);
            return true;
        }
        return false;
    }

    @Override
    public Object[] toArray() {
        // The array holds the reference objects, not their referents, and includes cleared
        // references because size counts them.
        Object[] a = new Object[size()];
        int c = 0;
        if (first != null) a[c++] = first;
        if (second != null) a[c++] = second;
        if (third != null) a[c++] = third;
        if (fourth != null) a[c++] = fourth;
        if (fifth != null) a[c++] = fifth;
        // Throws if the number of occupied slots changed between size() and the copy.
        if (c != a.length) throw new IllegalStateException();
        return a;
    }

    @Override
    public void clear() {
        first = second = third = fourth = fifth = null;
    }

    public boolean containsReference(IdentityWeakReference<? extends T> ref) {
        // A cleared reference is never reported as present, even when a slot holds that same
        // reference object.
        T item = ref.get();
        return item != null && contains(item);
    }

    @Override
    public boolean remove(T item) {
        // True if any slot was emptied. Because cleared slots are emptied too, this can be true
        // when item was never present: for example, with one slot cleared and item absent, the
        // call still empties that slot and returns true.
        boolean changed = false;
        if (first != null) if (first.get() == item || first.get() == null) {
            changed = true;
            first = null;
        }
        if (second != null) if (second.get() == item || second.get() == null) {
            changed = true;
            second = null;
        }
        if (third != null) if (third.get() == item || third.get() == null) {
            changed = true;
            third = null;
        }
        if (fourth != null) if (fourth.get() == item || fourth.get() == null) {
            changed = true;
            fourth = null;
        }
        if (fifth != null) if (fifth.get() == item || fifth.get() == null) {
            changed = true;
            fifth = null;
        }
        return changed;
    }

    @Override
    public boolean isEmpty() {
        // A set whose slots all hold cleared references is not empty until remove or clear empties
        // them.
        return first == null && second == null && third == null && fourth == null && fifth == null;
    }

    public boolean contains(T item) {
        return (first != null && first.get() == item) || (second != null && second.get() == item) || (third != null && third.get() == item) || (fourth != null && fourth.get() == item) || (fifth != null && fifth.get() == item);
    }

    /**
     * Counts occupied slots, including cleared ones, so it can exceed the number of live
     * referents.
     */
    public int size() {
        int c = 0;
        if (first != null) c++;
        if (second != null) c++;
        if (third != null) c++;
        if (fourth != null) c++;
        if (fifth != null) c++;
        return c;
    }
}
