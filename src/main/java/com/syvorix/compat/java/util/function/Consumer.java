package com.syvorix.compat.java.util.function;

/**
 * Same shape as java.util.function.Consumer, usable below API 24.
 */
public interface Consumer<T> {
    /**
     * The only method, so any one-argument lambda returning nothing fits; there is no andThen.
     */
    void accept(T t);
}
