/*
 * Collects, per UID, a name, the packages sharing it and permission results, and prints them as a
 * text report. uidEntries maps an Integer UID to a UidEntry that any setter creates on first use.
 * permissionUsage is a separate index from a uid-plus-permission string key to the packages that
 * requested it. dump walks uidEntries and, for each UID, pairs that entry's permission names with
 * the matching permissionUsage list.
 */
package com.dorbeno.dumpsys;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.dorbeno.util.CsLogger;

public final class SharedUidInfo {

	SharedUidInfo() {
		uidEntries = new HashMap();
		permissionUsage = new HashMap();
	}

	/**
	 * The UID setters share the same get-or-create pattern; the put is only needed when the entry
	 * was just created, and putting an existing entry back changes nothing.
	 */
	public final void setUidName(int uid, String name) {
		UidEntry entry = (UidEntry) uidEntries.get(Integer.valueOf(uid));
		if (entry == null)
			entry = new UidEntry(this);
		entry.name = name;
		uidEntries.put(Integer.valueOf(uid), entry);
	}

	/**
	 * Records packageName once for each permission in uses, and a null array does nothing. The key
	 * is the decimal UID followed directly by the permission, so uid 10050 with permission P gives
	 * "10050P", the same key formatPermissionUsage rebuilds. Repeated calls append the package
	 * again, so lists can hold duplicates.
	 */
	public final void addPermissionUsage(int uid, String packageName,
			String[] uses) {
		if (uses != null) {
			CsLogger
					.logDebug("SharedUidInfo:addPermissionUsage",
							"------ Adding permissions for: " + packageName,
							new Object[0]);
			int i = 0;
			for (int l = uses.length; i < l; i++) {
				String use = uses[i];
				String key = uid + use;
				CsLogger.logDebug("SharedUidInfo:addPermissionUsage",
						"Processing Permission: " + use + "; Key: " + key,
						new Object[0]);
				if (permissionUsage.get(key) == null) {
					CsLogger.logDebug("SharedUidInfo:addPermissionUsage",
							(new StringBuilder())
									.append("adding permission for the first time: ")
									.append(use).append(" for UID: ")
									.append(uid).append(" key: ").append(key)
									.toString(), new Object[0]);
					permissionUsage.put(key, new ArrayList());
				}
				CsLogger.logDebug("SharedUidInfo:addPermissionUsage",
						(new StringBuilder())
								.append("adding package: ")
								.append(packageName)
								.append(" to permission: ")
								.append(use)
								.append(" for UID: ")
								.append(uid)
								.toString(), new Object[0]);
				((ArrayList) permissionUsage.get(key)).add(packageName);
				CsLogger
						.logDebug("SharedUidInfo:addPermissionUsage",
								(new StringBuilder())
										.append("all packages requesting this permission: ")
										.append(permissionUsage.get(key))
										.toString(), new Object[0]);
			}

		}
	}

	/**
	 * Appends without checking, so adding the same package twice lists it twice.
	 */
	public final void addPackage(int uid, String packageName) {
		UidEntry entry = (UidEntry) uidEntries.get(Integer.valueOf(uid));
		if (entry == null)
			entry = new UidEntry(this);
		((ArrayList) entry.packages).add(packageName);
		uidEntries.put(Integer.valueOf(uid), entry);
	}

	public final void putPermission(int uid, String permission, String result) {
		UidEntry entry = (UidEntry) uidEntries.get(Integer.valueOf(uid));
		if (entry == null)
			entry = new UidEntry(this);
		((HashMap) entry.permissions).put(permission, result);
		uidEntries.put(Integer.valueOf(uid), entry);
	}

	/**
	 * Returns null both when the UID is unknown and when that UID has no such permission.
	 */
	public final String getPermission(int uid, String name) {
		UidEntry entry = (UidEntry) uidEntries.get(Integer.valueOf(uid));
		if (entry == null)
			return null;
		else
			return (String) ((HashMap) entry.permissions).get(name);
	}

	/**
	 * Builds the whole report in memory and prints it with one call, listing UIDs in HashMap order
	 * rather than sorted. For UID 1000 named x with package p1 the header line reads "
	 * SharedUID=1000;SharedUidName=x;Packages=[p1]".
	 */
	public final void dump(PrintStream stream) {
		CsLogger.logDebug("SharedUidInfo", "Enter dumpSharedUids",
				new Object[0]);
		StringBuilder output = new StringBuilder();
		output.append("Dump SharedUIDs\n");
		for (Iterator iter = uidEntries.keySet().iterator(); iter.hasNext();) {
			Integer sharedUid = (Integer) iter.next();
			UidEntry uidEntry = (UidEntry) uidEntries.get(sharedUid);
			output.append((new StringBuilder()).append("  SharedUID=")
					.append(sharedUid.intValue()).append(SEPARATOR)
					.append("SharedUidName=").append(uidEntry.name)
					.append(SEPARATOR).append("Packages=")
					.append(uidEntry.packages.toString()).append("\n")
					.append(formatPermissionUsage(sharedUid.intValue(),
							((HashMap) uidEntry.permissions)))
					.append("\n").toString());
		}

		stream.print(output);
		CsLogger.logDebug("SharedUidInfo", "Exit dumpSharedUids",
				new Object[0]);
	}

	/**
	 * Prints only the permission names from the entry's map, not their stored result values. The
	 * usage list comes from permissionUsage, which addPermissionUsage fills on its own, so a
	 * permission with no recorded requester shows usage-package=NONE.
	 */
	private String formatPermissionUsage(int sharedUid, HashMap permissions) {
		StringBuilder usage = new StringBuilder();
		for (Iterator it = permissions.keySet().iterator(); it.hasNext();) {
			String permission = (String) it.next();
			usage.append((new StringBuilder()).append(
					"    SharedUID (" + sharedUid + "), permission="
							+ permission));
			if (permissionUsage.get(sharedUid + permission) != null)
				usage.append(" / usage-package="
						+ permissionUsage.get(sharedUid + permission));
			else
				usage.append(" / usage-package=NONE");
			usage.append("\n");
		}

		return usage.toString();
	}

	HashMap uidEntries;
	HashMap permissionUsage;
	private static final Character SEPARATOR = Character.valueOf(';');

}
