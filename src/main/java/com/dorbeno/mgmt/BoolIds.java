/*
 * Holds one boolean resource id as a compile-time integer constant.
 */
package com.dorbeno.mgmt;

public final class BoolIds {
	public static final int boolId1=2131492865;
}
