package com.syvorix.validator;

/**
 * Check applied to a value; failure is reported only by throwing.
 */
public interface Validator<T> {

    /**
     * Validates the passed t and throws an exception if invalid.
     *
     * @throws RuntimeException If validation is not satisfied.
     */
    void accept(T t) throws RuntimeException;

}
