/*
 * Unbounded weak-reference store backed by a HashSet, which drops references to collected
 * listeners at intervals rather than on every call.
 */
package com.syvorix.listener.store;

import com.syvorix.compat.java.util.function.Consumer;
import com.syvorix.utils.memory.IdentityWeakReference;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WeakSetRefStore<T> implements RefStore<T> {

	private final Set<IdentityWeakReference<? extends T>> arr = new HashSet<>(50);

	private void purgeCleared() {
		Iterator<IdentityWeakReference<? extends T>> it = arr.iterator();
		while (it.hasNext()) {
			if (it.next().get() == null) {
				it.remove();
			}
		}
	}

	@Override
	public void forEach(Consumer<? super IdentityWeakReference<? extends T>> ac) {
		for (IdentityWeakReference<? extends T> obj : arr) {
			ac.accept(obj);
		}
	}

	@Override
	public boolean add(IdentityWeakReference<? extends T> t) {
		// Purges only when the size is a multiple of 100, including 0, so at 0, 100, 200 and so
		// on; between purges, cleared references stay in the set.
		if (arr.size() % 100 == 0) {
			purgeCleared();
		}
		arr.add(t);
		// Always true, even when the set already held an equal reference, so SwitchingRefStore
		// never upgrades past this store.
		return true;
	}

	@Override
	public boolean add(T t) {
		if (arr.size() % 100 == 0) {
			purgeCleared();
		}
		arr.add(new IdentityWeakReference<>(t));
		return true;
	}

	@Override
	public Object[] toArray() {
		// Purging first keeps references that are already cleared out of the dispatch snapshot.
		purgeCleared();
		return arr.toArray();
	}

	@Override
	public void clear() {
		arr.clear();
	}

	@Override
	public boolean remove(T t) {
		// Every tenth size a full scan removes by referent and drops cleared entries; otherwise
		// a reference to t is looked up, as references hash and compare by referent.
		if (arr.size() % 10 == 0) {
			boolean res = false;
			Iterator<IdentityWeakReference<? extends T>> it = arr.iterator();
			while (it.hasNext()) {
				final IdentityWeakReference<?> t2 = it.next();
				if (t2.get() == null) {
					it.remove();
				} else if (t2.get() == t) {
					res = true;
					it.remove();
				}
			}
			return res;
		} else {
			return arr.remove(new IdentityWeakReference<>(t));
		}
	}

	@Override
	public boolean isEmpty() {
		return arr.isEmpty();
	}

}
