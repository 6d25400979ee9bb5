/*
 * Single-method function from one object to another, used by ListUtils.map to build each output
 * element.
 */
package com.dorbeno.util;

public interface Mapper {
    Object apply (Object input);
}
