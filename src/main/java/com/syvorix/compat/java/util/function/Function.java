package com.syvorix.compat.java.util.function;

/**
 * Same shape as java.util.function.Function, usable below API 24.
 */
public interface Function<T, R> {
    /**
     * The only method, so any one-argument lambda fits; there is no compose or andThen.
     */
    R apply(T t);
}
