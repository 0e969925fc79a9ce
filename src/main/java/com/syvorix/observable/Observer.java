package com.syvorix.observable;

import com.syvorix.provider.Provider;

/**
 * An observer that waits for data to change in an {@link ObservableValue}.
 *
 * @param <T> The type of the data that can change
 */
public interface Observer<T> {

    /**
     * Invoked when the data of the observed object changes.
     *
     * @param o The observed object that has changed
     * @param oldData The previous value
     * @param newData The current value
     * @param fromParent True if o is a parent of the observed object
     */
    void onDataChanged(Provider<? extends T> o, T oldData, T newData, boolean fromParent);
}
