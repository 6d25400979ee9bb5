package com.dorbeno.sandbox;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;

import com.dorbeno.util.CsUtils;
import com.dorbeno.util.ProviderPrefs;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the sandbox app's upload service (action dorbeno.upload), which is not in this tree.
 * Its upload folder is named for its clients in the shared prefs ("uploadfolder", which
 * FileUploadClient reads). Each start handles the requests a client left there: for <name>.info
 * (an ArchiveRequest's properties: remotefile, and zipinclude with ':' between paths) it zips the
 * files named, posts the zip to the backend's /upload (the host in the shared prefs) and tells the
 * management app with dorbeno.action.CMD command_type_file_sent. A client starts it just before it
 * writes its request, so a start waits up to 5 s for one.
 */
public class UploadService extends Service {

    /** Its upload folder (app_upload-...), named in the shared prefs when first made. */
    static File folder(Context context) {
        ProviderPrefs prefs = new ProviderPrefs(context);
        if (prefs.getString("uploadfolder", null) == null) {
            prefs.putString("uploadfolder", "upload-" + CsUtils.randomToken());
        }
        return SandboxProvider.dir(context, prefs.getString("uploadfolder", null));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final File folder = folder(this);
        new Thread("sandbox.upload") {
            public void run() {
                for (int i = 0; i < 50 && !uploadAll(folder); i++) {
                    SystemClock.sleep(100);
                }
            }
        }.start();
        return START_NOT_STICKY;
    }

    /** Handles the requests in the folder; false while there is none. */
    private synchronized boolean uploadAll(File folder) {
        File[] requests = folder.listFiles((dir, name) -> name.endsWith(".info"));
        for (File request : requests) {
            Intent sent = new Intent("dorbeno.action.CMD").putExtra("cmd", "command_type_file_sent");
            try (InputStream in = new FileInputStream(request)) {
                Properties props = new Properties();
                props.load(in);
                post(props.getProperty("remotefile"), zip(props.getProperty("zipinclude").split(":")));
                sent.putExtra("filename_extra", props.getProperty("remotefile"));
            } catch (Exception e) {
                sent.putExtra("success", false).putExtra("failure_reason", e.toString());
            }
            request.delete();
            sendBroadcast(sent);
        }
        return requests.length > 0;
    }

    /** The files of the paths given (those it can read), each under its path. */
    private static byte[] zip(String[] paths) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String path : paths) {
                if (new File(path).isFile()) {
                    zip.putNextEntry(new ZipEntry(path.replaceFirst("^/+", "")));
                    Files.copy(new File(path).toPath(), zip);
                }
            }
        }
        return bytes.toByteArray();
    }

    private void post(String name, byte[] zip) throws Exception {
        URL upload = new URL("https://" + new ProviderPrefs(this).getString("host", null) + "/upload");
        HttpURLConnection post = (HttpURLConnection) upload.openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(new JSONObject().put("type", "file_upload").put("filename", name)
                .put("zip_data", Base64.encodeToString(zip, Base64.NO_WRAP)).toString().getBytes("UTF-8"));
        if (post.getResponseCode() != 200) {
            throw new IOException("upload answered " + post.getResponseCode());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
