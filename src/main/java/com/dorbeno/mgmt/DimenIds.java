/*
 * Holds one dimension resource id as a compile-time integer constant.
 */
package com.dorbeno.mgmt;

public final class DimenIds {
	public static final int dimenId1=2131623936;
}
