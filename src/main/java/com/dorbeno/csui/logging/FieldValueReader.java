/*
 * Works the same way as FieldAccessor: the constructor finds the named field on the target's class
 * or a superclass below Object and makes it accessible, and getFieldValue then reads it live,
 * boxing primitives.
 */
package com.dorbeno.csui.logging;

import java.lang.reflect.Field;

// reads a field of an object by reflection, searching superclasses too
final class FieldValueReader {
    private Object target;
    Field field;

    public FieldValueReader(Object target, String fieldName) {
        try {
            this.target = target;
            field = findField(target.getClass(), fieldName);
            field.setAccessible(true);
        } catch (Exception e) {
            throw new IllegalArgumentException("field " + fieldName + ": " + e);
        }
    }

    private static Field findField(Class cls, String name) throws NoSuchFieldException {
        do {
            // The most derived class is searched first, so a subclass field hides a same-named
            // superclass field.
            for (Field f : cls.getDeclaredFields())
                if (f.getName().equals(name))
                    return f;

            cls = cls.getSuperclass();
        } while (cls != null && cls != Object.class);

        throw new NoSuchFieldException("name");
    }

    public final Object getFieldValue() {
        try {
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException("field " + field.getName() + ": " + e);
        }
    } 
}
