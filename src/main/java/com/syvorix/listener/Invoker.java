/*
 * Contract for running one action on a listener with the given arguments.
 */
package com.syvorix.listener;

public interface Invoker<T> {
    void invoke(T ls, Object... args) throws Exception;
}
