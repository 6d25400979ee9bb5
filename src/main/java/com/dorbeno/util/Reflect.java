/*
 * Performs reflective access described by strings. evaluate reads "[class].chain" through
 * ExprReader: parseRoot loads the root class, resolveChain walks field reads and method calls
 * through FieldRef and MethodRef, and any text left over is an error. setField follows a dotted
 * path of public fields, creating missing intermediates, and assigns the last one. findMethod
 * caches public no-argument methods per class in the static methodCache.
 */
package com.dorbeno.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public final class Reflect {

    static HashMap methodCache = new HashMap();

    /**
     * Every failure, including a ReflectException, comes out wrapped in a new ReflectException.
     */
    public static void setField(Object target, String field, Object val) {
        try {
            resolveFieldRef(target, field).set(val);
        } catch (Exception e) {
            throw new ReflectException(e);
        }
    }

    // Evaluates "[class.Name].member.method(args)..."; '?' takes the next
    // given parameter, literals are strings, numbers and booleans.
    public static Object evaluate(String input, Object... args) {
        ExprReader reader = new ExprReader(input, args);
        Object target = parseRoot(reader);
        Object result = resolveChain(target, reader);
        if (!reader.atEnd()) {
            throw new ReflectException("extra: " + reader.positionMarker());
        }
        return result;
    }

    private static Object parseRoot(ExprReader reader) {
        // The text must start with '[', and the class name must be followed by '.', so
        // "[java.lang.Math]" alone is rejected.
        if (!reader.consumeChar('[')) {
            throw new ReflectException("expected '[classname]'");
        }
        String className = reader.readClassName();
        Class classType = null;
        try {
            classType = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new ReflectException(e);
        }
        if (!reader.consumeChar('.')) {
            throw new ReflectException("expected '.': " + reader.positionMarker());
        }
        return classType;
    }

    /**
     * Each step reads a '?' parameter, a literal or an identifier. A parameter or literal ends the
     * chain at once, so only ')', ',' or the end may follow it. An identifier followed by '(' is a
     * call matched by name and argument count; otherwise it is a field read on the current result,
     * with non-public fields included. For example "[java.lang.System].currentTimeMillis()" loads
     * System, then calls its no-arg static method.
     */
    private static Object resolveChain(Object target, ExprReader reader) {
        Object result = target;
        while (!reader.atEnd()) {
            // '?' takes the next parameter; otherwise try a literal
            // (numbers, strings, booleans)
            if (reader.consumeChar('?')) {
                result = reader.nextParam();
                break;
            }
            Object data = reader.readValue();
            if (data != null) {
                result = data;
                break;
            }
            String identifier = reader.readIdentifier();
            if (identifier == null) {
                throw new ReflectException("expected word: " + reader.positionMarker());
            }
            if (reader.consumeChar('(')) {
                ArrayList params = new ArrayList();
                if (!reader.consumeChar(')')) {
                    for (;;) {
                        // arguments are resolved from the root target
                        params.add(resolveChain(target, reader));
                        if (reader.consumeChar(')')) {
                            break;
                        }
                        if (!reader.consumeChar(',')) {
                            throw new ReflectException("unexpected: "
                                    + reader.positionMarker());
                        }
                    }
                }
                // When result is a Class, the method is looked up on that class, not on
                // java.lang.Class.
                MethodRef methodRef = new MethodRef(result, identifier,
                        params.size());
                result = methodRef.invoke(params.toArray());
            } else {
                result = new FieldRef(result, identifier, false).get();
            }
            // Without a following '.', the chain stops and the caller deals with whatever text
            // comes next.
            if (!reader.consumeChar('.')) {
                break;
            }
        }
        return result;
    }

    /**
     * Walks "a.b.c" one segment at a time using public-only lookups, and any intermediate value
     * that reads as null is replaced by a new instance of the field's type. For example, with a
     * null target, "[a.B].c.d" loads class a.B, reads or creates its field c, then returns a ref
     * to field d of that value.
     */
    private static FieldRef resolveFieldRef(Object target, String field) {
        String path = field;
        Object obj = target;
        for (;;) {
            int pos = 0;
            if (obj == null && path.charAt(pos) == '[') {
                // instance is null; consume leftmost class e.g. [class.Name].field
                int end = path.indexOf("].");
                if (end != -1) {
                    try {
                        String clz = path.substring(pos + 1, end);
                        obj = Class.forName(clz);
                        // Skips past "]." so that path starts at the first field name.
                        pos += end + 2;
                        path = path.substring(pos);
                        pos = 0;
                    } catch (ClassNotFoundException e) {
                        throw new ReflectException(e);
                    }
                }
            }
            int dot = path.indexOf('.', pos);
            if (dot == -1) {
                return new FieldRef(obj, path, true);
            }
            String fieldName = path.substring(pos, dot);
            FieldRef fieldRef = new FieldRef(obj, fieldName, true);
            obj = fieldRef.get();
            if (obj == null) {
                // lenient; create field instance with default ctr (public)
                obj = fieldRef.instantiate();
            }
            path = path.substring(dot + 1);
        }
    }

    // search a public method by name without parameters
    public static Method findMethod(Class classObj, String name) {
        // The cache is keyed by class, then by MethodKey. A miss scans getMethods for a public
        // zero-argument match and stores it, and a failed lookup is not cached.
        HashMap map = (HashMap) methodCache.get(classObj);
        if (map == null) {
            map = new HashMap();
            methodCache.put(classObj, map);
        }
        MethodKey key = new MethodKey(name);
        Method m = (Method) map.get(key);
        if (m == null) {
            Method[] methods = classObj.getMethods();
            m = null;
            for (int n = 0; n < methods.length; n++) {
                Method method = methods[n];
                if (method.getName().equals(name)
                        && method.getParameterTypes().length == 0) {
                    m = method;
                    break;
                }
            }
            if (m == null) {
                throw new ReflectException("No such method: " + name + "/"
                        + 0);
            }
            map.put(key, m);
        }
        return m;
    }
}
