package com.dorbeno.mgmt;

public final class LayoutIds {
	/**
	 * Compile-time constants are inlined into callers, so changed values need callers rebuilt.
	 */
	public static final int layoutId1=2130968576;
	public static final int layoutId2=2130968577;
}
