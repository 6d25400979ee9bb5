/*
 * Resolves a named field once, then reads, writes or fills it against the same target. A Class
 * argument searches that class's fields, and any other object searches its runtime class. Failures
 * surface as unchecked exceptions: ReflectException for lookup, set and instantiate, and
 * RuntimeException for get.
 */
package com.dorbeno.util;

import java.lang.reflect.Field;

// Stateful class to store both a field and its implicit target object, if any.
public final class FieldRef {

    Object target;
    Field field;

    public FieldRef(Object classOrObj, String name, boolean isStatic) {
        this(classOrObj, findField(classOrObj, name, isStatic));
    }

    private FieldRef(Object target, Field field) {
        this.target = target;
        this.field = field;
    }

    public final Object get() {
        try {
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final void set(Object val) {
        try {
            field.set(target, val);
        } catch (IllegalArgumentException iae) {
            throw new ReflectException("invalid value " + val + " for "
                    + field, iae);
        } catch (Exception e) {
            throw new ReflectException(e);
        }
    }

    /**
     * Tries getField first, which finds public fields including inherited ones. When isStatic is
     * true the search stops there. Otherwise it walks declared fields up the superclass chain,
     * stopping before Object, and makes the first match accessible.
     */
    private static Field findField(Object classOrObj, String field,
            boolean isStatic) {
        Class typeObj = null;
        if (classOrObj instanceof Class) {
            typeObj = (Class) classOrObj;
        } else {
            typeObj = classOrObj.getClass();
        }

        // public access
        try {
            Field f = typeObj.getField(field);
            return f;
        } catch (Exception e) {
            // continue on for non-public fields
        }

        if (isStatic) {
            throw new ReflectException("No public field " + field + " in "
                    + typeObj);
        } else {
            Class iter = typeObj;
            while (iter != null && iter != Object.class) {
                try {
                    Field f = iter.getDeclaredField(field);
                    f.setAccessible(true);
                    return f;
                } catch (Exception e) {
                    iter = iter.getSuperclass();
                }
            }
            throw new ReflectException("No field " + field + " in "
                    + typeObj);
        }
    }

    /**
     * Builds a value with the public no-arg constructor of the field's declared type and stores it
     * in the field, so a null intermediate on a path can be filled.
     */
    public final Object instantiate() {
        Object obj = null;
        try {
            obj = field.getType().newInstance();
        } catch (Exception e) {
            throw new ReflectException("No public ctr() for: " + this.field);
        }
        set(obj);
        return obj;
    }
}
