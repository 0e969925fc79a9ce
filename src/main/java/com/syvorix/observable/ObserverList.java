/*
 * Fans one data change out to every registered observer, weakly held ones first and then strongly
 * held ones. The list is itself an Observer, and createCaller returns it, so it can stand wherever
 * a single observer is expected. A throwing observer does not stop the others: the last
 * RuntimeException caught is printed and rethrown after all of them have run.
 */
package com.syvorix.observable;

import com.syvorix.listener.ListenerManager;
import com.syvorix.provider.Provider;
import com.syvorix.utils.memory.IdentityWeakReference;

/**
 * A list of {@link Observer} which are automatically invoked when data changes, if any of them are registered to this list
 *
 * @param <T> The type of the data that can change
 */
public class ObserverList<T> extends ListenerManager<Observer<T>> implements Observer<T> {

    protected Observer<T> getRefStore() {
        return this;
    }

    /**
     * Dispatch goes through onDataChanged instead, so this generic hook throws if reached.
     */
    @Override
    public void invoke(Observer<T> observer, Object... args) throws Exception {
        //Never called
        throw new IllegalStateException();
    }

    @Override
    protected Observer<T> createCaller() {
        return getRefStore();
    }

    @Override
    public void onDataChanged(Provider<? extends T> o, T oldData, T newData, boolean fromParent) {
        RuntimeException exception = null;
        Object[] weakListeners = getWeakListeners();
        if (weakListeners != null) {
            for (Object wr : weakListeners) {
                if (wr != null) {

                    // Weak entries are IdentityWeakReference; get() returns null once the observer
                    // has been collected, and that entry is skipped.
                    Observer<T> observer = ((IdentityWeakReference<Observer<T>>) wr).get();
                    if (observer != null) {
                        try {
                            observer.onDataChanged(o, oldData, newData, fromParent);
                        } catch (RuntimeException re) {
                            // Only the last exception is kept; earlier ones are overwritten and
                            // not rethrown.
                            exception = re;
                        }
                    }
                }
            }
        }
        Object[] strongListeners = getStrongListeners();
        if (strongListeners != null) {
            for (Object l : strongListeners) {
                //noinspection unchecked
                Observer<T> observer = (Observer<T>) l;
                if (observer != null) {
                    try {
                        observer.onDataChanged(o, oldData, newData, fromParent);
                    } catch (RuntimeException re) {
                        exception = re;
                    }
                }
            }
        }


        if (exception != null) {
            exception.printStackTrace();
            throw exception;
        }
    }
}
