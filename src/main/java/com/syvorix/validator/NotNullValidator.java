/*
 * Validator that rejects null with a NullPointerException and accepts every other value.
 */
package com.syvorix.validator;

public class NotNullValidator<T> implements Validator<T> {

    /**
     * Shared instance, typed for Object so it accepts values of any type.
     */
    public static NotNullValidator<Object> INSTANCE = new NotNullValidator<>();

    protected NotNullValidator() {
    }

    @Override
    public void accept(T t) throws NullPointerException {
        if (t == null) {
            throw new NullPointerException("The value can't be null!");
        }
    }
}
