package com.dorbeno.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dorbeno.ipc.MsgHandler;

import dorbeno.api.vpn.VpnCertificateSetMsg;

/**
 * Stand-in for the workspace's VPN client app (not in this tree): its provider (authority
 * dorbeno.junos.vpn) answers the VPN state (state.get), connects or disconnects as the program
 * asks (manual.state), and keeps the client certificate it is given (save.cert), telling the
 * program once it is set. The tests register it with Robolectric.
 */
public class VpnApp extends ContentProvider {
    public String state = "disconnected";
    public String cert;

    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if ("manual.state".equals(selection)) {
            state = Boolean.parseBoolean(args[0]) ? "connected" : "disconnected";
        } else if ("save.cert".equals(selection)) {
            cert = args[0];
            MsgHandler.send(getContext(), new VpnCertificateSetMsg(args[1]));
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
