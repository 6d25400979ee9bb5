package com.dorbeno.mgmt;

public final class StringIds {
	/**
	 * Inlined as compile-time constants. Edits take effect only after callers are recompiled.
	 */
	public static final int stringId1=2131296262;
	public static final int stringId2=2131296263;
}
