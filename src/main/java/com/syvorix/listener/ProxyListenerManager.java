/*
 * Turns calls on a generated proxy of the listener interface into reflective calls on each
 * registered listener. invokeProxy handles Object methods itself and sends every other call to
 * dispatchMethod. dispatchMethod packs the Method and its arguments into a pooled two-slot array
 * and passes it, with this manager as the Invoker, to the inherited dispatch. dispatch calls
 * invoke for each weak listener and then each strong one.
 */
package com.syvorix.listener;

import com.syvorix.utils.memory.ObjectPool;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ProxyListenerManager<Interface> extends ListenerManager<Interface> {

    private static final ObjectPool<Object[]> ARRAY_POOL = new ObjectPool<>(ProxyListenerManager::newArgsArray, 50);
    private final Class<? extends Interface> interfaceType;

    public ProxyListenerManager(Class<? extends Interface> interfaceType) {
        this.interfaceType = interfaceType;
    }

    private Object invokeProxy(Object proxy, Method method, Object[] args) throws Throwable {
        // equals, hashCode and toString answer for the proxy itself and reach no listener.
        if (method.getDeclaringClass() == Object.class) {
            // Proxies route only equals, hashCode and toString from Object, so default handles
            // toString.
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return interfaceType.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
            }
        }
        dispatchMethod(method, args);
        // Every other proxy method returns null, so the interface methods must return void or a
        // reference type.
        return null;
    }

    private static Object[] newArgsArray() {
        return new Object[2];
    }

    @SuppressWarnings("unchecked")
    @Override
    public void invoke(Interface ls, Object... args) {
        try {
            // Slot 0 is the proxied Method and slot 1 its arguments; the proxy passes null for a
            // no-argument method, which Method.invoke treats as no arguments.
            Method method = (Method) args[0];
            Object[] params = (Object[]) args[1];
            Method met = ls.getClass().getMethod(method.getName(), method.getParameterTypes());
            // Lifts access checks so a public method declared in a non-public listener class, such
            // as an anonymous one, can still be called.
            met.setAccessible(true);
            met.invoke(ls, params);
        } catch (Exception e) {
            // A listener's own exception arrives wrapped in InvocationTargetException and becomes
            // the cause here; dispatch records it and goes on to the next listener.
            throw new IllegalStateException("Listener error!", e);
        }
    }

    protected void dispatchMethod(Method method, Object[] args) {
        Object[] arr = ARRAY_POOL.acquire();
        arr[0] = method;
        arr[1] = args;
        try {
            dispatch(this, arr);
        } finally {
            // Nulling both slots before release keeps the pooled array from holding the Method or
            // the arguments.
            arr[0] = null;
            arr[1] = null;
            ARRAY_POOL.release(arr);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Interface createCaller() {
        if (!interfaceType.isInterface()) {
            throw new IllegalArgumentException("The passed generic type isn't an interface!");
        }
        try {
            return (Interface) Proxy.newProxyInstance(interfaceType.getClassLoader(),
                    new Class[]{interfaceType}, (proxy, method, args) -> invokeProxy(proxy, method, args));
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("The class you passed is different from the generic type!");
        }
    }
}
