package com.syvorix.observable;

import com.syvorix.provider.ObjectProvider;
import com.syvorix.validator.Validator;

/**
 * A simple implementation of {@link ObservableValue} which makes {@link #setValue(Object)} public.
 *
 * @param <T> The type of the value
 */
public class SimpleObservable<T> extends ObservableValue<T> implements ObjectProvider<T> {

    public SimpleObservable() {
        super();
    }

    public SimpleObservable(T initialValue) {
        super(initialValue);
    }

    public SimpleObservable(T initialValue, Validator<? super T> validator) {
        super(initialValue, validator);
    }

    /**
     * Makes setValue public. It still compares with equals and notifies only on a change.
     */
    @Override
    public boolean setValue(T val) {
        return super.setValue(val);
    }
}
