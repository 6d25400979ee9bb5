package com.dorbeno.mgmt;

public final class AttrIds {
	/**
	 * These static final ints are copied into callers at compile time. Changing them requires
	 * recompiling callers.
	 */
	public static final int attrId1=2130772071;
	public static final int attrId2=2130772073;
	public static final int attrId3=2130772074;
	public static final int attrId4=2130772079;
	/**
	 * Named resources, aliases of the R fields of the same name.
	 */
	public static final int defaultBackground = R.attr.defaultBackground;
	public static final int mobile_spaces_icon = R.attr.mobile_spaces_icon;
	public static final int progressState = R.attr.progressState;
}
