/*
 * Provider subtype that declares no members of its own.
 */
package com.syvorix.provider;

@SuppressWarnings("rawtypes")
public interface ObjectProvider<T> extends Provider<T> {
}
