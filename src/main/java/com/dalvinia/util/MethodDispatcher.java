/*
 * Fans one interface call out to many targets through a java.lang.reflect.Proxy: the proxy routes
 * each call to invoke, which calls the same method on each target in turn. Targets are kept in a
 * copy-on-write list, so a target added during a dispatch does not change the loop already
 * running.
 */
package com.dalvinia.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards each call on an interface to every target added, in the order they were added.
 */
public class MethodDispatcher implements InvocationHandler {

    public MethodDispatcher(Class<?> interface_) {
        _interface = interface_;
    }

    public void addTarget(Object target_) {
        _targets.add(target_);
    }

    /**
     * A proxy of the dispatcher's interface that forwards to its targets.
     */
    public static Object getImplementation(MethodDispatcher dispatcher_) {
        return Proxy.newProxyInstance(dispatcher_._interface.getClassLoader(),
                new Class<?>[] { dispatcher_._interface }, dispatcher_);
    }

    @Override
    public Object invoke(Object proxy_, Method method_, Object[] args_) throws Throwable {
        if (method_.getDeclaringClass() == Object.class) {
            // Object methods such as toString, equals and hashCode run on the dispatcher itself,
            // not on the targets.
            return method_.invoke(this, args_);
        }
        try {
            for (Object target : _targets) {
                // Target return values are dropped and null is returned, so only void methods suit
                // this; for a primitive return type the proxy would throw when it unboxes the
                // null.
                method_.invoke(target, args_);
            }
        } catch (InvocationTargetException e) {
            // The target's own exception is rethrown unwrapped, and the targets after the one that
            // failed are not called.
            throw e.getCause();
        }
        return null;
    }

    private final Class<?> _interface;
    private final List<Object> _targets = new CopyOnWriteArrayList<Object>();
}
