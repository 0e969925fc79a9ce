/*
 * Weak reference whose equality follows the referent's identity and whose hash is fixed at
 * construction. Because the hash is never recomputed, it stays stable in hashed collections after
 * the referent is collected.
 */
package com.syvorix.utils.memory;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class IdentityWeakReference<T> extends WeakReference<T> {

    private final int identityHash;

    public IdentityWeakReference(T referent) {
        super(referent);
        identityHash = System.identityHashCode(referent);
    }

    @Override
    public boolean equals(Object o) {
        T thisReferent = get();
        if (o instanceof Reference) {
            Object thatReferent = ((Reference<?>) o).get();
            // Two cleared references compare equal because both referents are null.
            return thisReferent == thatReferent;
        } else {
            return thisReferent == o;
        }
    }

    @Override
    public int hashCode() {
        return identityHash;
    }
}
