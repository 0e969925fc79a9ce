/*
 * Supplies a value through get and a registry of Observer listeners that accept it.
 */
package com.syvorix.provider;

import com.syvorix.listener.ListenerRegistry;
import com.syvorix.observable.Observer;

public interface Provider<T> {

    T get();

    ListenerRegistry<Observer<? super T>> getListeners();

}
