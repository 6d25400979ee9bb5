/*
 * Key for Reflect's per-class method cache, compared and hashed by the name string and arity.
 */
package com.dorbeno.util;

final class MethodKey {

    String name;
    int arity;

    /**
     * This constructor always sets arity to 0, so the arity term adds nothing for keys built here.
     */
    public MethodKey(String methodName) {
        this.name = methodName;
        this.arity = 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof MethodKey)) {
            return false;
        }
        MethodKey other = (MethodKey) obj;
        return String.valueOf(name).equals(other.name) && arity == other.arity;
    }

    @Override
    public final int hashCode() {
        return String.valueOf(name).hashCode() + (arity * 0xFFFF);
    }
}
