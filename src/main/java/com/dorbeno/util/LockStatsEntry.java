/*
 * Holds one lock_entries row as filled in by LockStatsDatabase.queryEntries.
 */
package com.dorbeno.util;

final class LockStatsEntry {
	public int count;
	public long duration;
	public long lastLock;
	public String stack;

	private LockStatsEntry() {
		count = 0;
		duration = 0;
	}

	LockStatsEntry(byte b) {
		this();
	}
}
