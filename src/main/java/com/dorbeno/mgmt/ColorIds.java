/*
 * Holds two color resource ids as compile-time integer constants.
 */
package com.dorbeno.mgmt;

public final class ColorIds {
	public static final int colorId1=2131427355;
	public static final int colorId2=2131427356;
}
