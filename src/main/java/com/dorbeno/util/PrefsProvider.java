/*
 * Content provider for key/value preferences. Depending on mode, it either stores them in a local
 * SQLite table named "prefs" or forwards calls to another provider through a static
 * ContentResolver. In PROXY mode, delete, insert, query and update are all forwarded after
 * rewriteUri maps the client authority. In READONLY mode only insert is forwarded, and update
 * reaches it through insert. Locally, update is an insert-or-replace and delete removes the keys
 * given in selectionArgs. A query for a single key starting with "net.dns" is answered from system
 * properties instead of the table.
 */
package com.dorbeno.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import java.util.Map;
import java.util.Set;

public class PrefsProvider extends LoggingProvider {

    static final Object lock = new Object();
    
    static int schemaVersion = 1;

    /**
     * Chooses the path taken by delete, insert, query and update; it starts as NORMAL.
     */
    private PrefsMode mode = PrefsMode.NORMAL;

    PrefsDbHelper prefsDatabase;

    /**
     * Static, so it is shared by every instance. It must be set before a PROXY or READONLY path is
     * used, because those paths call it directly.
     */
    private static ContentResolver proxyResolver;
    
    /**
     * Creates the helper lazily, and creates a new one when isDatabaseMissing reports true, so a
     * deleted database file is replaced on the next call.
     */
    private PrefsDbHelper getPrefsDatabase() {
        if (prefsDatabase == null || prefsDatabase.isDatabaseMissing()) {
            prefsDatabase = new PrefsDbHelper(getContext());
        }
        return prefsDatabase;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if(mode != PrefsMode.NORMAL) {
            CsLogger.logVerboseFormatted("prefsprov", "delete key - %s, state - %s", selectionArgs != null ? selectionArgs[0]: "null", mode.toString());
        }
        int retVal = 0;
        if(mode == PrefsMode.PROXY) {
            retVal = proxyResolver.delete(rewriteUri(uri), selection, selectionArgs);
        }
        else {
            // Locally the selection string is ignored. Null arguments clear the table. Otherwise
            // the count returned is the number of keys requested, so ["a","b"] returns 2 even if
            // "b" was never stored.
            if(selectionArgs == null) {
                retVal = getPrefsDatabase().deleteAll();
            } else {
                for(String key : selectionArgs) {
                    getPrefsDatabase().remove(key);
                }
                retVal = selectionArgs.length;
            }
        }
        return retVal;
    }

    @Override
    public String getType(Uri uri) {
        // The same MIME type is returned for every URI.
        return "x-dorbeno/prefs";
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if(mode != PrefsMode.NORMAL) {
            CsLogger.logVerboseFormatted("prefsprov", "insert, state - %s, key - %s", mode.toString(), values.getAsString("key"));
        }
        if(mode == PrefsMode.PROXY || mode == PrefsMode.READONLY) {
            return proxyResolver.insert(rewriteUri(uri), values);
        }
        else {
            // replace inserts a row or overwrites one that conflicts. SQLiteDatabase returns -1 on
            // error, which would produce a URI ending in "/-1".
            long rowId = getPrefsDatabase().getWritableDatabase().replace("prefs", null, values);
            return Uri.withAppendedPath(uri, "" + rowId);
        }
    }

    protected static String getDbName() {
        return "prefs.db";
    }
    
    protected static String getTableName() {
        return "prefs";
    }

    @Override
    public boolean onCreate() {
        CsLogger.logVerbose("prefsprov", "onCreate");
        // Returns true so the provider counts as loaded; the database is opened only on first use.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if(mode != PrefsMode.NORMAL) {
            CsLogger.logVerboseFormatted("prefsprov", "query key - %s, state - %s" , selectionArgs != null ? selectionArgs[0]: "null", mode.toString());
        }
        Cursor result;
        if(mode == PrefsMode.PROXY) {
            Cursor r = proxyResolver.query(rewriteUri(uri), projection, selection, selectionArgs, sortOrder);            
            result = null;
            // On API 10 or lower, a non-null forwarded cursor is wrapped in WindowedCursorWrapper;
            // on later versions it is returned as is. A null cursor stays null.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                if(r!= null) {
                    result = new WindowedCursorWrapper(r);
                }
            } else {
                result = r;
            }
        }
        else {
            SQLiteDatabase db = getPrefsDatabase().getReadableDatabase();
            // For exactly one argument beginning with "net.dns", the result is a one-column
            // "value" cursor. Its single row holds what Reflect.evaluate returns for that key, and
            // the table is not read.
            if(selectionArgs != null && selectionArgs.length == 1 && selectionArgs[0].startsWith("net.dns")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
                result = cursor;
                cursor.addRow(new Object[]{
                    (String)Reflect.evaluate("[android.os.SystemProperties].get(?)", selectionArgs[0])
                });
            }
            else {
                result = db.query("prefs", projection, selection, selectionArgs, null, null, sortOrder);
            }
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if(mode != PrefsMode.NORMAL) {
            CsLogger.logVerboseFormatted("prefsprov", "key - %s, state - %s", selectionArgs != null ? selectionArgs[0]: "null", mode.toString());
        }
        int retVal = 0;
        if(mode == PrefsMode.PROXY) {
            retVal = proxyResolver.update(rewriteUri(uri), values, selection, selectionArgs);
        }
        else {
            // Ignores selection and writes the values through insert, so in READONLY mode this
            // call is forwarded too. Locally it always reports 1 row.
            insert(uri, values);
            retVal = 1;
        }
        return retVal;
    }

    /**
     * Copies every non-null entry as text through String.valueOf, so an Integer 5 is stored as
     * "5". Keys already in the target are overwritten, not cleared, and a null map leaves the
     * target unchanged.
     */
    public static void copyPrefs(Prefs from, Prefs to) {
        CsLogger.logDebugFormatted("prefsprov", "fillFrom");
        Map all = from.getAll();
        if(all == null) {
            return;
        }
        for(String key: (Set<String>) all.keySet()) {
            Object value = all.get(key);
            if(value!= null) {
                CsLogger.logDebugFormatted("prefsprov", "copy old pref %s=%s", key, value);
                to.putString(key, String.valueOf(value));
            }
        }
    }

    /**
     * Replaces the first "com.dorbeno.prefs.client" with "com.dorbeno.prefs" so forwarded calls
     * reach that authority. Other URIs pass unchanged.
     */
    private static Uri rewriteUri(Uri u) {
        CsLogger.logDebug("prefsprov", "olduri - " + u.toString(), new Object[0]);
        // contains does a literal check first, but replaceFirst treats its pattern as a regular
        // expression, in which each '.' matches any character.
        return u.toString().contains("com.dorbeno.prefs.client") ?
                Uri.parse(u.toString().replaceFirst("com.dorbeno.prefs.client", "com.dorbeno.prefs")) : u;
    }
}
