/*
 * Opens the SQLite file "lockstats.db" at schema version 3, with one lock_entries table keyed by
 * stack text, and reads its rows back as LockStatsEntry objects. Any version change drops and
 * recreates the table, discarding stored rows.
 */
package com.dorbeno.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.Vector;

final class LockStatsDatabase extends SQLiteOpenHelper {
	private SQLiteDatabase database;

	/**
	 * The byte argument is ignored.
	 */
	LockStatsDatabase(Context context, byte b) {
		this(context);
	}

	/**
	 * The writable database is opened here, so onCreate or onUpgrade runs in the constructor
	 * rather than on the first query.
	 */
	private LockStatsDatabase(Context context) {
		super(context, "lockstats.db", null, 3);
		database = getWritableDatabase();
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE lock_entries(stack TEXT PRIMARY KEY,\ncount NUMBER,\nduration NUMBER,\n" + "last_lock TEXT);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		CsLogger.logDebug("lockstats", "onUpgrade", new Object[0]);
		db.execSQL("DROP TABLE IF EXISTS lock_entries;");
		db.execSQL("CREATE TABLE lock_entries(stack TEXT PRIMARY KEY,\ncount NUMBER,\nduration NUMBER,\n" + "last_lock TEXT);");
	}

	/**
	 * Returns every row as a LockStatsEntry, or an empty collection when the table is empty.
	 * Columns are looked up by name for each row, and the cursor is closed on both the normal and
	 * the exception path.
	 */
	final Collection queryEntries() {
		Collection vector = new Vector();
		Cursor cursor = database.query("lock_entries", new String[]{"stack", "duration", "count", "last_lock"}, null, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						LockStatsEntry lockStatsEntry = new LockStatsEntry((byte) 0);
						lockStatsEntry.count = cursor.getInt(cursor.getColumnIndex("count"));
						lockStatsEntry.stack = cursor.getString(cursor.getColumnIndex("stack"));
						lockStatsEntry.duration = cursor.getLong(cursor.getColumnIndex("duration"));
						lockStatsEntry.lastLock = cursor.getLong(cursor.getColumnIndex("last_lock"));
						vector.add(lockStatsEntry);
					} while (cursor.moveToNext());
				}
			} catch (Throwable e) {
				if (cursor != null) {
					cursor.close();
				}
				throw e;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return vector;
	}
}
