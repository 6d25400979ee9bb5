/*
 * Looks up a method by name and parameter count on a class or object, then invokes it on that
 * target with positional arguments. A Class target is searched as the class itself, so its static
 * methods are reached; Method.invoke ignores the target for those.
 */
package com.dorbeno.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

// Stateful class to store both a method and its implicit target object, if any.
public final class MethodRef {

    Object target;
    Method method;

    public MethodRef(Object classOrObj, String name, int arity) {
        target = classOrObj;
        method = findMethod(classOrObj, name, arity);
    }

    /**
     * Any failure, including an exception thrown by the method itself, is rethrown as
     * ReflectException naming the method and its arguments.
     */
    public final Object invoke(Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new ReflectException("failed: " + method + Arrays.asList(args)
                    + ":", e);
        }
    }

    // search by (name, arity)
    private static Method findMethod(Object classOrObj, String name, int arity) {
        // Returns the first method whose name and parameter count both match, so among same-arity
        // overloads the pick follows getDeclaredMethods order. Argument types are never checked,
        // and methods declared on Object are not searched.
        Class classObj = null;
        if (classOrObj instanceof Class) {
            // static method
            classObj = (Class) classOrObj;
        } else {
            // instance method
            classObj = classOrObj.getClass();
        }
        Class iter = classObj;
        while (iter != null && iter != Object.class) {
            Method[] methods = iter.getDeclaredMethods();
            for (int n = 0; n < methods.length; n++) {
                Method m = methods[n];
                if (m.getName().equals(name)) {
                    int modifiers = m.getModifiers();
                    if (m.getParameterTypes().length == arity) {
                        if (!Modifier.isPublic(modifiers))
                            m.setAccessible(true);
                        return m;
                    }
                }
            }
            iter = iter.getSuperclass();
        }
        throw new ReflectException("No such method: " + name + "/"
                + arity);
    }
}
