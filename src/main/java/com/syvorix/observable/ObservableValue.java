package com.syvorix.observable;

import com.syvorix.listener.ListenerRegistry;
import com.syvorix.provider.Provider;
import com.syvorix.validator.Validator;

/**
 * A value which is observable by using {@link #getListeners()}.
 *
 * @param <T> The type of this item
 */
public abstract class ObservableValue<T> implements Provider<T> {

    /**
     * Guards value changes and the lazy creation of observers. Subclasses synchronize on it too.
     */
    protected final Object lock = new Object();

    /**
     * Created on the first observerList() call. Until then notifyObservers does nothing.
     */
    private ObserverList<T> observers = null;
    private final Validator<? super T> validator;
    private T value;
    private final boolean isFinal;

    /**
     * Calls {@link #ObservableValue(Object, Validator, boolean) new ObservableValue(null, null, false)}
     */
    public ObservableValue() {
        this(null, null, false);
    }

    /**
     * Calls {@link #ObservableValue(Object, Validator, boolean) new ObservableValue(initialValue, null, false)}
     *
     * @param initialValue The initial value
     */
    public ObservableValue(T initialValue) {
        this(initialValue, null, false);
    }

    /**
     * Calls {@link #ObservableValue(Object, Validator, boolean) new ObservableValue(initialValue, validator, false)}
     *
     * @param initialValue The initial value
     * @param validator    The validator used to validate values
     */
    public ObservableValue(T initialValue, Validator<? super T> validator) {
        this(initialValue, validator, false);
    }

    /**
     * Creates a new ObservableValue with an initial value, optionally specifying a validator
     *
     * @param initialValue          The initial value
     * @param validator             The validator used to validate values. If null the value will always be valid.
     * @param isFinal               True if this value is final (thus can't be changed once a value has been set)
     */
    public ObservableValue(T initialValue, Validator<? super T> validator, boolean isFinal) {
        this.validator = validator;
        // validate may be overridden, and here it runs before subclass field initializers. A
        // subclass field it sets must have no initializer, or the initializer will reset it.
        value = validate(initialValue); // Set this.value directly to avoid notifications
        this.isFinal = isFinal;
    }

    @Override
    public T get() {
        return value;
    }

    /**
     * Sets a new value to this item
     *
     * @param val The new value
     * @return True if the value has actually been changed, false otherwise
     * @see #updateValue(Object, boolean, boolean) updateValue
     * updateValue(value, true, true)
     */
    protected boolean setValue(T val) {
        return updateValue(val, true, true);
    }

    /**
     * Sets a new value
     *
     * @param val                 The new value
     * @param compareWithEquals   True if the value check should be done with the {@link Object#equals(Object)} method, false otherwise. This param has no effect when the previous value was null and the new one is not, or viceversa.
     * @param notifyIfChanged     If true, observers will be notified in case the value has actually changed
     * @return True if the value has actually been changed, false otherwise
     * @throws IllegalStateException If {@link #isFinal} was set to true
     */
    protected boolean updateValue(T val, boolean compareWithEquals, boolean notifyIfChanged) {
        T oldValue;

        // Thrown even when the new value equals the current one. A final instance gets its value
        // only from the constructor.
        if (isFinal) {
            throw new IllegalStateException("The field is final, thus its value can't be changed!");
        }

        synchronized (lock) {

            val = validate(val);

            // Check value change
            oldValue = this.value;
            // The same reference, null included, means no change. equals is consulted only when
            // compareWithEquals is true and val is non-null.
            if (val == oldValue || (val != null && compareWithEquals && val.equals(oldValue))) {
                // No change, return
                return false;
            }

            // Value has changed, update
            this.value = val;
        }

        // Notify observers
        if (notifyIfChanged) {
            // Runs after the lock is released, so observers may read or set values. By the time
            // they are called, the value may already have changed again.
            notifyObservers(oldValue);
        }

        return true;
    }

    /**
     * Returns a list of observers to which you can add context-dependent observers. See {@link ListenerRegistry}
     *
     * @return {@link #observerList()}, cast as a ListenerRegistry
     */
    @Override
    @SuppressWarnings("unchecked")
    public ListenerRegistry<Observer<? super T>> getListeners() {
        // The cast goes through the raw type because ObserverList<T> holds Observer<T>, not
        // Observer<? super T>.
        return (ListenerRegistry<Observer<? super T>>) (ListenerRegistry) observerList();
    }

    /**
     * Internally and automatically invoked when a value is changed, to notify all the observers
     *
     * @param oldData The old data, not null if the value has changed
     */
    protected void notifyObservers(T oldData) {
        if (observers != null) {
            // Passes the value current at call time, which is not necessarily the one just set.
            observers.onDataChanged(this, oldData, value, false);
        }
    }

    /**
     * @return The list of observers of this user
     */
    protected ObserverList<T> observerList() {
        synchronized (lock) {
            if (observers == null) {
                observers = new ObserverList<>();
            }
        }
        return observers;
    }

    /**
     * Invoked to validate a value before setting it to any field in this class. This method <b>must</b> return valid values
     *
     * @param val The new (raw) value
     * @return The validated (processed) value
     * @throws IllegalArgumentException If the passed value is not allowed
     */
    protected T validate(T val) {
        // The validator signals rejection only by throwing. val is returned unchanged.
        if (validator != null)
            validator.accept(val);
        return val;
    }
}
