package com.dorbeno.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Not a test: stand-in for the workspace VPN app's provider (authority dorbeno.junos.vpn). It
 * answers its state and keeps what each call gives it, by the call's name (save.cert, manual.state).
 */
public class VpnApp extends ContentProvider {
    public static String state;
    public static final Map<String, String[]> given = new HashMap<String, String[]>();

    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (selection != null) {
            given.put(selection, args);
        }
        MatrixCursor cursor = new MatrixCursor(new String[] { "state" });
        cursor.addRow(new Object[] { state });
        return cursor;
    }

    public boolean onCreate() { return true; }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues values) { return null; }
    public int delete(Uri uri, String s, String[] a) { return 0; }
    public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
