/*
 * Opens the commands database under CommandManager's name and version and maintains the schema of
 * its one table. A fresh database, a downgrade and an upgrade from below 6 all drop and recreate
 * the table, losing its rows. An upgrade from 6, 7 or 8 adds the download_id column in place.
 */
package com.dorbeno.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class CommandsDbHelper extends SQLiteOpenHelper {
	final CommandManager manager;

	public CommandsDbHelper(CommandManager context, Context context2) {
		super(context2, CommandManager.getDbName(), null, CommandManager.databaseVersion);
		this.manager = context;
		CsLogger.logDebug("CommandsDbHelper", "ctr");
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		CsLogger.logDebug("CommandsDbHelper", "onCreate");
		createTable(db);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		CsLogger.logDebug("CommandsDbHelper", "Upgrading from version " + oldVersion + " to " + newVersion);
		// The branches are exclusive, so an upgrade from 5 only recreates the table, and the new
		// table already has download_id.
		if(oldVersion < 6) {
			CsLogger.logVerbose("CommandsDbHelper", "on upgrade, clearing DB");
			createTable(db);
		} else if(oldVersion < 9) {
			addDownloadIdColumn(db);
		}
	}

	/**
	 * adds the 'download_id' column if it is missing and then deletes
	 * every command with an 'http' uri.
	 */
	private void addDownloadIdColumn(SQLiteDatabase db) {
		try {
			boolean columnFound = false;
			Cursor c = db.rawQuery("PRAGMA table_info(" + CommandManager.getTableName() + ")", null);
			if(c.moveToFirst()){
				do{
					CsLogger.logVerbose("CommandsDbHelper", "col: " + c.getString(1));
					if(c.getString(1).equals("download_id")) {
						CsLogger.logVerbose("CommandsDbHelper", "download_id column found");
						columnFound = true;
						break;
					} 
				} while (c.moveToNext());
			}
			
			if(!columnFound) {
				// The new column defaults to 0; right after it is added, rows whose uri starts
				// with "http" are deleted and their count is logged.
				db.execSQL("ALTER TABLE " + CommandManager.getTableName() + " ADD COLUMN download_id INTEGER DEFAULT 0");
				CsLogger.logVerbose("CommandsDbHelper", String.format("deleted %d rows during upgrade", db.delete(CommandManager.getTableName(), "uri like 'http%'", null)));
			} else {
				CsLogger.logVerbose("CommandsDbHelper", "table already updated, aborting changes");
			}
		} catch (Exception e) {
			// Any failure is only logged, so no exception leaves onUpgrade.
			CsLogger.logVerboseWithThrowable("CommandsDbHelper", "error updating table to v9", e);
		}
	}

	@Override
	public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Android calls onDowngrade only when the new version is lower, so this test holds and a
		// downgrade wipes the table.
		if(oldVersion > newVersion) {
			CsLogger.logVerbose("CommandsDbHelper", "on downgrade, wiping old db");
			createTable(db);
		}
	}

	private void createTable(SQLiteDatabase database) {
		CsLogger.logVerbose("CommandsDbHelper", "create db");
		// Dropping first lets the same method serve create, reset and downgrade.
		database.execSQL("DROP TABLE IF EXISTS '" + CommandManager.getTableName() + "'");
		// package_name is the primary key, which saveCommand's replace relies on to keep one row
		// per package.
		database.execSQL("CREATE TABLE " + CommandManager.getTableName() + " (" +
				"package_name  TEXT PRIMARY KEY , " +
				"uri TEXT," +
				"network_uri TEXT," +
				"title TEXT," +
				"loader_version TEXT," +
				"generator_version TEXT," +
				"m_hash TEXT," +
				"is_mandatory INTEGER," +
				"retries_counter INTEGER," +
				"download_id INTEGER " +
				");");
	}
}
