/*
 * Keeps prefs as rows of one SQLite table with a primary-key key column and a value column, under
 * names taken from PrefsProvider. Each method opens the database through SQLiteOpenHelper and runs
 * one query, delete or replace, closing any cursor in a finally block. Construction opens the
 * database at once, so a new database gets its table from onCreate before seeding.
 */
package com.dorbeno.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * SQLite store for prefs. The first-time population of the db from the
 * "prefs" shared preferences is synchronized on PrefsProvider.lock.
 */
public final class PrefsDbHelper extends SQLiteOpenHelper {

    public PrefsDbHelper(Context context) {
        super(context, PrefsProvider.getDbName(), null,
                PrefsProvider.schemaVersion);
        // The seed step runs whenever the table is empty at construction, not only on first use,
        // so a helper built after deleteAll seeds the table again.
        synchronized (PrefsProvider.lock) {
            CsLogger.logDebug("prefsdb", "ctr");
            // Opening here runs onCreate for a new database, so the table exists before its rows
            // are counted.
            SQLiteDatabase rdb = getReadableDatabase();
            if (DatabaseUtils.queryNumEntries(rdb,
                    PrefsProvider.getTableName()) == 0) {
                SharedPreferences node = context.getSharedPreferences("prefs",
                        Context.MODE_PRIVATE);
                PrefsProvider.copyPrefs(new SharedPrefsWrapper(node),
                        new DbPrefs(this));
            }
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        CsLogger.logDebug("prefsdb", "onCreate");
        db
                .execSQL("CREATE TABLE " + PrefsProvider.getTableName()
                        + " (key TEXT PRIMARY KEY, value TEXT );");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
    }

    /**
     * Overriding replaces SQLiteOpenHelper's default, which throws on a version downgrade. In both
     * directions the table is kept as it is.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
    }

    /**
     * A row holding a null value returns null, not the default; the default comes back only when
     * no row matches the key.
     */
    public final String getString(String key, String defaultValue) {
        SQLiteDatabase rdb = getReadableDatabase();
        Cursor c = rdb.query(PrefsProvider.getTableName(),
                new String[] { "value" }, "key=?", new String[] { key }, null,
                null, null);
        if (c != null) {
            try {
                if (!c.moveToFirst()) {
                    return defaultValue;
                }
                return c.getString(c.getColumnIndexOrThrow("value"));
            } finally {
                c.close();
            }
        }
        return defaultValue;
    }

    public final void remove(String key) {
        CsLogger.logDebug("prefsdb", "remove(%s)", key);
        getWritableDatabase().delete(PrefsProvider.getTableName(), "key=?",
                new String[] { key });
    }

    public final void putString(String key, String value) {
        CsLogger.logDebugFormatted("prefsdb", "putString(%s,%s)", key,
                CsUtils.maskHash(value));
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        SQLiteDatabase wdb = getWritableDatabase();
        // replace inserts the row or overwrites the one with the same primary key, so a key never
        // has more than one row.
        wdb.replace(PrefsProvider.getTableName(), null, cv);
    }

    /**
     * A null where clause deletes every row, and the return value is the number of rows deleted.
     */
    public final int deleteAll() {
        CsLogger.logVerbose("prefsdb", "deleting all entries in prefs db");
        return getWritableDatabase().delete(PrefsProvider.getTableName(),
                null, null);
    }

    public final boolean isDatabaseMissing() {
        SQLiteDatabase wdb = getWritableDatabase();
        File f = new File(wdb.getPath());
        return !f.exists();
    }

    public final Map getAll() {
        CsLogger.logDebugFormatted("prefsdb", "getAll");
        SQLiteDatabase rdb = getReadableDatabase();
        HashMap map = new HashMap();
        // The selection "1" holds for every row, so the map is the whole table; with no rows it is
        // empty.
        Cursor c = rdb.query(PrefsProvider.getTableName(), new String[] { "key",
                "value" }, "1", new String[0], null, null, null);
        if (c == null) {
            return map;
        }
        try {
            if (!c.moveToFirst()) {
                return map;
            }
            do {
                CsLogger.logDebug("prefsdb","getAllDb key - " + c.getColumnIndexOrThrow("key") + ", value - " + c.getColumnIndexOrThrow("value"));
                map.put(c.getString(c.getColumnIndexOrThrow("key")),c.getString(c.getColumnIndexOrThrow("value")));
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        return map;
    }
}
