/*
 * Implements Prefs by sending each call through a ContentResolver to one content URI. Reads and
 * removes select rows with "key=?", while a write passes key and value together as ContentValues
 * to update with no selection. Values reach the log only through CsUtils.maskHash.
 */
package com.dorbeno.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface to the prefs provider.
 */
public final class ProviderPrefs extends Prefs {

    private String tag = "prefsclient";
    private ContentResolver resolver;
    private Uri uri;

    /**
     * Fails fast with IllegalArgumentException when the provider is absent or its type is not
     * "x-dorbeno/prefs", so a bad uri never reaches a read or write.
     */
    private ProviderPrefs(Context context, Uri uri) {
        this.resolver = context.getContentResolver();
        String type = resolver.getType(uri);
        if (type == null) {
            throw new IllegalArgumentException("no such provider: " + uri);
        }
        if (!type.equals("x-dorbeno/prefs")) {
            throw new IllegalArgumentException("Wrong provider type: " + uri);
        }
        this.uri = uri;
    }

    /**
     * Always targets the fixed prefs URI, so the provider type check runs on every instance.
     */
    public ProviderPrefs(Context context) {
        this(context, Uri.parse("content://com.dorbeno.prefs/prefs"));
    }

    @Override
    public final Prefs remove(String key) {
        resolver.delete(uri, "key=?", new String[] { key });
        return this;
    }

    @Override
    public final Prefs putString(String key, String value) {
        CsLogger
                .logDebug(tag, "putString(%s)=%s", key, CsUtils.maskHash(value));
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        try {
            // A write that fails with IllegalArgumentException is retried once after a 2-second
            // sleep that blocks the calling thread; a second failure propagates to the caller.
            resolver.update(uri, cv, null, null);
        } catch (IllegalArgumentException iae) {
            CsLogger.logDebugWithThrowable(tag,
                    "prefs provider down, retry in 2 seconds", iae);
            SystemClock.sleep(2000);
            resolver.update(uri, cv, null, null);
        }
        return this;
    }

    @Override
    public final String getString(String key, String defaultValue) {
        // A null projection asks for all columns, but only "value" of the first row is read. The
        // default stands when there is no cursor or no row.
        Cursor c = resolver.query(uri, null, "key=?", new String[] { key }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    defaultValue = c.getString(c.getColumnIndexOrThrow("value"));
                }
            } finally {
                c.close();
            }
        }
        CsLogger
                .logDebug(tag, "getString(%s) - %s", key, CsUtils.maskHash(defaultValue));
        return defaultValue;
    }

    @Override
    public final Map getAll() {
        // Returns null when the resolver gives no cursor but an empty map when there are no rows,
        // so callers must handle both cases.
        Cursor cursor = resolver.query(uri, null, "1", null, null);
        if (cursor == null) {
            return null;
        }
        Map map = new HashMap();
        try {
            if (!cursor.moveToFirst()) {
                return map;
            }
            do {
                map.put(cursor.getString(cursor.getColumnIndexOrThrow("key")),
                        cursor.getString(cursor.getColumnIndexOrThrow("value")));
            } while (cursor.moveToNext());
            return map;
        } finally {
            cursor.close();
        }
    }

    @Override
    public final void clear() {
        CsLogger.logDebug(tag, "wipeAll");
        // A null selection sends a delete for all keys.
        resolver.delete(uri, null, null);
    }
}
