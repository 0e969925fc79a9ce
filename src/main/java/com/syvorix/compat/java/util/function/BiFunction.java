package com.syvorix.compat.java.util.function;

/**
 * Same shape as java.util.function.BiFunction, usable below API 24.
 */
public interface BiFunction<T, U, R> {
    /**
     * The only method, so any two-argument lambda fits; there is no andThen.
     */
    R apply(T t, U u);
}
