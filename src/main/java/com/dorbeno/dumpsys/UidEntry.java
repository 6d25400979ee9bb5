/*
 * Per-UID record of a name, a package list and a permission-to-result map, with both collections
 * created empty.
 */
package com.dorbeno.dumpsys;

import java.util.ArrayList;
import java.util.HashMap;

final class UidEntry {

	final SharedUidInfo owner;
	public String name;
	public ArrayList packages;
	public HashMap permissions;

	UidEntry(SharedUidInfo shareduiduid) {
		owner = shareduiduid;
		packages = new ArrayList();
		permissions = new HashMap();
	}
}
