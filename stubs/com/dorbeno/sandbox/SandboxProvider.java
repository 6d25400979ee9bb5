package com.dorbeno.sandbox;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dorbeno.ipc.MsgHandler;

import dorbeno.api.sandbox.SandboxLoggedIn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the provider of the sandbox app (authority com.dorbeno.sandbox), which is not in this
 * tree: it keeps the sandbox's state (key, lock, credentials, passcode, focus, self-test lines),
 * answers /key, /state/sandbox, /SELFTEST and /dump (one name=value a line, secrets masked) from it
 * and /supportedsbfeatures with the features it has (cs-only mode, on once its marker is written),
 * and inserts into /key and /state/sandbox change it. Storing a key logs the sandbox in (SandboxLoggedIn).
 */
public class SandboxProvider extends ContentProvider {

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("com.dorbeno.sandbox", Context.MODE_PRIVATE);
    }

    /** A folder in the sandbox's data (app_<name>), made when missing. */
    static File dir(Context context, String name) {
        try {
            return context.createPackageContext("com.dorbeno.sandbox", 0).getDir(name, Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setKey(Context context, String key) {
        boolean hadKey = state(context).getString("key", "").length() > 0;
        state(context).edit().putString("key", key == null ? "" : key).commit();
        if (!hadKey && key != null && key.length() > 0) {
            MsgHandler.send(context, new SandboxLoggedIn());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        SharedPreferences state = state(getContext());
        MatrixCursor cursor;
        if ("/key".equals(path)) {
            cursor = new MatrixCursor(new String[] { "key" });
            cursor.addRow(new Object[] { state.getString("key", "") });
        } else if ("/state/sandbox".equals(path)) {
            cursor = new MatrixCursor(new String[] { "lock" });
            cursor.addRow(new Object[] { state.getString("lock", "unlocked") });
        } else if ("/supportedsbfeatures".equals(path)) {
            // the features it has, then those turned on (cs-only once ToggleCsonly wrote its marker)
            cursor = new MatrixCursor(new String[] { "supported", "enabled" });
            cursor.addRow(new Object[] { "csonly", new File(dir(getContext(), "pub"), "csonly").exists() ? "csonly" : null });
        } else if ("/SELFTEST".equals(path)) {
            cursor = new MatrixCursor(new String[] { "selftest" });
            if (state.contains("selftest")) {
                cursor.addRow(new Object[] { state.getString("selftest", "") });
            }
        } else {
            return null;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = uri.getPath();
        if ("/key".equals(path)) {
            setKey(getContext(), values.getAsString("key"));
        } else if ("/state/sandbox".equals(path)) {
            state(getContext()).edit().putString("lock", values.getAsString("lock")).commit();
        } else {
            return null;
        }
        return uri;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"/dump".equals(uri.getPath())) {
            throw new FileNotFoundException(uri.toString());
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(state(getContext()).getAll()).entrySet()) {
            boolean secret = e.getKey().equals("key") || e.getKey().equals("passcode");
            text.append(e.getKey()).append('=').append(secret && !"".equals(e.getValue()) ? "***" : e.getValue()).append('\n');
        }
        File dump = new File(getContext().getCacheDir(), "sandbox-dump.txt");
        try {
            FileOutputStream out = new FileOutputStream(dump);
            out.write(text.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(dump, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
