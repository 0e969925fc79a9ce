package com.syvorix.listener;

/**
 * Registration side of a listener source: add and remove return this for chaining.
 */
public interface ListenerRegistry<Interface> {

    ListenerRegistry<Interface> remove(Interface ls);

    /**
     * Registers the passed listener.
     *
     * @param ls Listener to register.
     * @return This object for chaining calls.
     */
    ListenerRegistry<Interface> add(Interface ls);
}
