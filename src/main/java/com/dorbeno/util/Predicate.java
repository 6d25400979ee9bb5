/*
 * Single-method test used by ListUtils.filter, which keeps an element when it returns true.
 */
package com.dorbeno.util;

public interface Predicate {
    boolean test(Object input);
}
