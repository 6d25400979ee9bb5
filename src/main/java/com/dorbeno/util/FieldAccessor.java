/*
 * Reads one field of a target object by reflection. The constructor searches the target's class,
 * then each superclass up to but not including Object, and takes the first declared field with
 * that name, so a subclass field hides a same-named parent field. It makes that field accessible;
 * getValue then reads it from the stored target. Failures become unchecked exceptions.
 */
package com.dorbeno.util;

import java.lang.reflect.Field;

final class FieldAccessor {
    Field field;
    private Object target;

    public FieldAccessor(Object target, String name) {
        try {
            this.target = target;
            field = findField(target.getClass(), name);
            field.setAccessible(true);
        } catch (Exception e) {
            throw new IllegalArgumentException("field " + name + ": " + e);
        }
    }

    private static Field findField(Class clazz, String name) throws NoSuchFieldException {
        do {
            for (Field f : clazz.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null && clazz != Object.class);
        throw new NoSuchFieldException("name");
    }

    public final Object getValue() {
        try {
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException("field " + field.getName() + ": " + e);
        }
    }
}
