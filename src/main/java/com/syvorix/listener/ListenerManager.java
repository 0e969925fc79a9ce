package com.syvorix.listener;

import com.syvorix.utils.memory.IdentityWeakReference;
import com.syvorix.listener.store.RefStore;
import com.syvorix.listener.store.Store;
import com.syvorix.listener.store.SwitchingRefStore;
import com.syvorix.listener.store.SwitchingStore;

/**
 * Holds listeners in two stores, weakly and strongly referenced, and caches an array snapshot of
 * each so dispatch runs without the lock.
 */
public abstract class ListenerManager<Interface> implements Invoker<Interface>, ListenerRegistry<Interface> {

    private final Object lock = new Object();
    private Store<Interface> strongStore;
    private RefStore<Interface> refStore;
    private volatile Object[] strongCache = null;
    private volatile Object[] weakCache = null;
    private boolean singleMode;
    /**
     * Starting dirty makes the first read of either cache build a snapshot. Volatile, like the
     * caches, since dispatch reads them without the lock.
     */
    private volatile boolean strongDirty = true, weakDirty = true;
    private Interface caller;

    public ListenerManager() {
        this(false);
    }

    /**
     * Creates a new ListenerManager.
     *
     * @param singleMode Whether this manager is in single mode, in which the listener registering methods throw.
     */
    public ListenerManager(boolean singleMode) {
        this.singleMode = singleMode;
    }

    /**
     * Created lazily under the lock so a manager with no weak listeners allocates no store.
     */
    private RefStore<Interface> getRefStore() {
        synchronized (lock) {
            if (refStore == null) {
                refStore = new SwitchingRefStore<>();
            }
            return refStore;
        }
    }

    /**
     * Only non-single mode is reachable through these entry points: every caller passes false, so
     * a single-mode manager throws on every registration call.
     */
    private void checkMode(boolean add) {
        if (singleMode && !add) {
            throw new IllegalStateException("ListenerManager is in single mode! Please call set...");
        }
        if (!singleMode && add) {
            throw new IllegalStateException("ListenerManager is not in single mode! Please call add...");
        }
    }

    private Store<Interface> getStore() {
        synchronized (lock) {
            if (strongStore == null) {
                strongStore = new SwitchingStore<>();
            }
            return strongStore;
        }
    }

    /**
     * Any change to a store must set its flag, or dispatch keeps handing out the old snapshot.
     */
    private void markStrongDirty() {
        synchronized (lock) {
            strongDirty = true;
        }
    }

    private void markWeakDirty() {
        synchronized (lock) {
            weakDirty = true;
        }
    }

    /**
     * Registers a weak reference to the passed listener. This method allows the current listener
     * to be garbage collected as long as there are no strong references alive to it.
     * To store a non-weak reference to this listener please see {@link #addStrongListener(Object)}.
     *
     * @param ls Listener to register.
     * @return This object for chaining calls.
     */
    public ListenerManager<Interface> addListener(Interface ls) {
        // A listener is held by one store only: it is moved out of the strong store before it is
        // added weakly. A null listener is ignored.
        checkMode(false);
        synchronized (lock) {
            removeStrong(ls);
            if (ls != null && getRefStore().add(ls)) {
                markWeakDirty();
            }
            return this;
        }
    }

    /**
     * @param invoker The code to execute.
     */
    @SuppressWarnings("unchecked")
    protected void dispatch(Invoker<Interface> invoker, Object... args) {
        // Weak listeners are called first, then strong ones. A throwing listener does not stop the
        // others. Only the last exception is rethrown, after all have run; a checked exception is
        // wrapped.
        Interface listener;
        Exception toThrow = null;

        Object[] listeners = getWeakListeners();
        if (listeners != null) {
            for (Object s : listeners) {
                if (s != null) {
                    // Weak snapshot entries are references; a collected listener reads as null and
                    // is skipped.
                    listener = ((IdentityWeakReference<Interface>) s).get();
                    if (listener != null) {
                        try {
                            invoker.invoke(listener, args);
                        } catch (Exception e) {
                            toThrow = e;
                        }
                    }
                }
            }
        }

        listeners = getStrongListeners();
        if (listeners != null) {
            for (Object ls : listeners) {
                if (ls != null) {
                    try {
                        invoker.invoke((Interface) ls, args);
                    } catch (Exception e) {
                        toThrow = e;
                    }
                }
            }
        }
        if (toThrow != null) {
            toThrow.printStackTrace();
            if (toThrow instanceof RuntimeException) {
                throw (RuntimeException) toThrow;
            } else {
                throw new RuntimeException(toThrow);
            }
        }
    }

    /**
     * Registers a strong reference to the passed listener. This method doesn't weakly refer to
     * the listener object. This method throws an IllegalStateException if this manager is in single mode.
     * To store a weak reference for this listener please see {@link #addListener(Object)}.
     *
     * @param ls Listener to register.
     * @return This object for chaining calls.
     */
    public ListenerManager<Interface> addStrongListener(Interface ls) {
        // Any weak entry is dropped first, so the listener is not called twice.
        checkMode(false);
        removeWeak(ls);
        synchronized (lock) {
            if (ls != null && getStore().add(ls)) {
                markStrongDirty();
            }
        }
        return this;
    }

    /**
     * Must not return null; getCaller rejects null.
     */
    protected abstract Interface createCaller();

    /**
     * Clears the strongly referenced listeners.
     *
     * @return This object for chaining calls.
     */
    public ListenerManager<Interface> clearStrong() {
        synchronized (lock) {
            if (strongStore != null) {
                getStore().clear();
                markStrongDirty();
            }
            return this;
        }
    }

    /**
     * Removes the weak references of the passed listener.
     *
     * @param ls Listener to remove.
     */
    protected void removeWeak(Interface ls) {
        synchronized (lock) {
            // The null check avoids creating the weak store just to remove from it.
            if (refStore != null && getRefStore().remove(ls)) {
                markWeakDirty();
            }
        }
    }

    /**
     * Removes the strong reference of the passed listener.
     *
     * @param ls Listener to remove.
     */
    protected void removeStrong(Interface ls) {
        synchronized (lock) {
            // The null check keeps the strong store from being created just to remove from it.
            if (strongStore != null && getStore().remove(ls)) {
                markStrongDirty();
            }
        }
    }

    /**
     * Clears the weakly referenced listeners.
     *
     * @return This object for chaining calls.
     */
    public ListenerManager<Interface> clearWeak() {
        synchronized (lock) {
            if (refStore != null) {
                getRefStore().clear();
                markWeakDirty();
            }
            return this;
        }
    }

    /**
     * Removes the passed listener from both the weak and the strong store.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ListenerRegistry remove(Object s) {
        removeWeak((Interface) s);
        removeStrong((Interface) s);
        return this;
    }

    /**
     * Clears both weak ({@link #addListener(Object)}) and strong ({@link #addStrongListener(Object)}) referenced listeners.
     *
     * @return This object for chaining calls.
     */
    public ListenerManager<Interface> clear() {
        clearStrong();
        clearWeak();
        return this;
    }

    /**
     * Delegates to {@link #addListener(Object)}.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ListenerRegistry add(Object s) {
        return addListener((Interface) s);
    }

    /**
     * Creates an object which can be used to dispatch a value to this listeners manager.
     *
     * @return The caller.
     */
    public Interface getCaller() {
        // Lazy and unsynchronized: concurrent first calls may each create a caller.
        if (caller == null) {
            caller = createCaller();
            if (caller == null) {
                throw new IllegalStateException("The caller cannot be null!");
            }
        }
        return caller;
    }

    /**
     * In composing and dispatching there are two main processes:
     * <br>&bull; First, all the weak listeners are dispatched
     * <br>&bull; Then, after them, the strong listeners are dispatched
     */
    @SuppressWarnings("unchecked")
    protected Object[] getWeakListeners() {
        // Avoid sync check
        if (!weakDirty && weakCache != null) {
            return weakCache;
        }
        synchronized (lock) {
            if (weakDirty || weakCache == null) {
                if (refStore != null && !refStore.isEmpty()) {
                    weakCache = this.refStore.toArray();
                } else {
                    weakCache = null;
                }
                weakDirty = false;
            }
            return weakCache;
        }
    }

    /**
     * Same snapshot scheme as the weak cache, over the strong store.
     */
    protected Object[] getStrongListeners() {
        // Avoid sync check
        if (!strongDirty && strongCache != null) {
            return strongCache;
        }
        synchronized (lock) {
            if (strongDirty || strongCache == null) {
                if (strongStore != null && !strongStore.isEmpty()) {
                    strongCache = strongStore.toArray();
                } else {
                    strongCache = null;
                }
                strongDirty = false;
            }
            return strongCache;
        }
    }

}
