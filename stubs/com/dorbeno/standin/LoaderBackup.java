package com.dorbeno.standin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the backup side of a workspace loader app (package dorbeno.<app>, not in this tree),
 * which the program drives around a reinstall (util.BackupUtils). Its receiver dorbeno.cmd.<app>
 * turns its backup provider on and off (com.dorbeno.sandbox.CMD, enable-backup / disable-backup);
 * com.dorbeno.sandbox.RUNNING_CMD "exit" ends its running process. The provider (authority
 * dorbeno.backup.<app>) hands out an archive of the loader package's data folder (/backup, read)
 * and takes one to unpack into that folder (/restore, write; unpacked once the program asks for
 * the result). /backupResult and /restoreResult answer column success: "success" when every file
 * of the folder was read in full into the archive, or every file of the archive written back in
 * full, else "failure". The archive is its own: the number of files, then each file's path,
 * length and bytes.
 */
public class LoaderBackup extends ContentProvider {
    private String app;
    private boolean enabled;
    private String backupResult, restoreResult;
    private File received;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if (new ComponentName("dorbeno." + app, "dorbeno.cmd." + app).equals(intent.getComponent())) {
                enabled = "enable-backup".equals(command);
            } else if (("dorbeno." + app).equals(intent.getPackage()) && "exit".equals(command)) {
                // its process ends: what it held in memory is gone
                backupResult = restoreResult = null;
                received = null;
            }
        }
    };

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        app = info.authority.substring("dorbeno.backup.".length());
        super.attachInfo(context, info);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!enabled) {
            throw new FileNotFoundException("backup provider of dorbeno." + app + " is off");
        }
        try {
            if ("/backup".equals(uri.getPath())) {
                File archive = File.createTempFile("backup", ".bin", getContext().getCacheDir());
                backupResult = pack(dataDir(), archive) ? "success" : "failure";
                return ParcelFileDescriptor.open(archive, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            if ("/restore".equals(uri.getPath())) {
                received = File.createTempFile("restore", ".bin", getContext().getCacheDir());
                return ParcelFileDescriptor.open(received, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (!enabled) {
            return null;
        }
        if ("/restoreResult".equals(uri.getPath()) && received != null) {
            restoreResult = unpack(received) ? "success" : "failure";
            received.delete();
            received = null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] { "success" });
        cursor.addRow(new Object[] { "/backupResult".equals(uri.getPath()) ? backupResult : restoreResult });
        return cursor;
    }

    private File dataDir() throws IOException {
        try {
            return new File(getContext().getPackageManager().getApplicationInfo("dorbeno." + app, 0).dataDir);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FileNotFoundException("dorbeno." + app);
        }
    }

    private static void list(File dir, String prefix, List<String> paths) {
        for (String name : dir.list()) {
            File file = new File(dir, name);
            if (file.isDirectory()) {
                list(file, prefix + name + "/", paths);
            } else {
                paths.add(prefix + name);
            }
        }
    }

    private static boolean pack(File data, File archive) throws IOException {
        List<String> paths = new ArrayList<String>();
        list(data, "", paths);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(archive));
        try {
            out.writeInt(paths.size());
            for (String path : paths) {
                File file = new File(data, path);
                byte[] bytes = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(bytes);
                } finally {
                    in.close();
                }
                out.writeUTF(path);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            return true;
        } catch (IOException unreadable) {
            return false;
        } finally {
            out.close();
        }
    }

    private boolean unpack(File archive) {
        try {
            File data = dataDir();
            DataInputStream in = new DataInputStream(new FileInputStream(archive));
            try {
                for (int n = in.readInt(); n > 0; n--) {
                    File file = new File(data, in.readUTF());
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                }
                return true;
            } finally {
                in.close();
            }
        } catch (IOException cutShort) {
            return false;
        }
    }

    public boolean onCreate() { return true; }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues values) { return null; }
    public int delete(Uri uri, String s, String[] a) { return 0; }
    public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
