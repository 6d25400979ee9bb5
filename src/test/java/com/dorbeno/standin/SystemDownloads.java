package com.dorbeno.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Not a test: the part of the system download manager that Robolectric's shadow leaves out. It
 * fetches each request still running, marks it successful (local uri file:///cache/download-ID.apk)
 * and announces it with ACTION_DOWNLOAD_COMPLETE; its provider (authority downloads) serves the
 * fetched files by id, as openDownloadedFile reads them.
 */
public final class SystemDownloads extends ContentProvider {
    private static File dir;

    public static void install(Application app) {
        dir = new File(app.getCacheDir(), "system-downloads");
        dir.mkdirs();
        Robolectric.setupContentProvider(SystemDownloads.class, "downloads");
    }

    /** Fetches what is enqueued and not done yet; true when a download was finished. */
    public static boolean finishAll(Context context) throws Exception {
        DownloadManager system = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        boolean finished = false;
        for (long id = 0, left = shadowOf(system).getRequestCount(); left > 0; id++) {
            DownloadManager.Request request = shadowOf(system).getRequest(id);
            if (request == null) {
                continue;
            }
            left--;
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            if (shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            try (InputStream in = new URL(shadow.getUri().toString()).openStream();
                    OutputStream out = new FileOutputStream(new File(dir, String.valueOf(id)))) {
                in.transferTo(out);
            }
            shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            request.setDestinationUri(Uri.parse("file:///cache/download-" + id + ".apk"));
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            finished = true;
        }
        return finished;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues values) { return null; }
    public int delete(Uri uri, String s, String[] a) { return 0; }
    public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
