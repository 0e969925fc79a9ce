package com.syvorix.compat.java.util.function;

/**
 * Same shape as java.util.function.Supplier, usable below API 24.
 */
public interface Supplier<T> {
    /**
     * AsyncUtils calls this once per task, on a pool thread rather than the main thread.
     */
    T get();
}
