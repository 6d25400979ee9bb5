/*
 * Checks that a crash broadcast naming a loaded app is written as a zip into the upload folder.
 * Setup order matters: a sandbox package with its own data folder is installed, prefs are
 * initialised and given the upload folder's name, logs are collected, and the crash handler is
 * initialised and its receiver registered. Only then is the broadcast sent.
 */
package com.dorbeno.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.diagnostics.LogCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {

    @Test
    public void crashBroadcastIsRecordedAsZipInTheUploadFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo sandbox = new PackageInfo();
        sandbox.packageName = "com.dorbeno.sandbox";
        sandbox.applicationInfo = new ApplicationInfo();
        sandbox.applicationInfo.packageName = sandbox.packageName;
        // The sandbox's data folder sits beside this app's own data folder. It is created on the
        // next line so the path exists before the package is installed.
        sandbox.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), "sandbox-data").getPath();
        new File(sandbox.applicationInfo.dataDir).mkdirs();
        shadowOf(app.getPackageManager()).installPackage(sandbox);
        Prefs.initPrefs(app, false);
        Prefs.getPrefs().putString("uploadfolder", "upload-test");  // the sandbox names its upload folder
        LogCollector.collect(app);
        CrashHandler.initialize(app);
        CrashHandler.Receiver.register(app);

        app.sendBroadcast(new Intent("dorbeno.action.CRASH").putExtra("pkg", "dorbeno.com.acme")
                .putExtra("exception", new IllegalStateException("boom in acme")));
        // Runs the queued broadcast on the main looper, so the registered receiver gets the crash.
        shadowOf(Looper.getMainLooper()).idle();

        File dir = FileUploadClient.getUploadDir();
        File zip = null;
        // Polls up to 300 times at 50 ms each, about 15 seconds, because the zip can appear after
        // the receiver returns. The loop stops at the first file named
        // crash-dorbeno.com.acme-….zip.
        for (int i = 0; i < 300 && zip == null; i++) {
            for (File f : dir.listFiles()) {
                if (f.getName().startsWith("crash-dorbeno.com.acme-") && f.getName().endsWith(".zip")) {
                    zip = f;
                }
            }
            Thread.sleep(50);
        }
        assertTrue("no crash zip in " + dir, zip != null);
        ZipFile z = new ZipFile(zip);
        ZipEntry e = z.getEntry("exception.txt");
        String text = new String(readAll(z, e));
        // The exception text must carry the header naming the crashing package and the exception's
        // own message.
        assertTrue(text, text.contains("=== Exception at pkg: dorbeno.com.acme"));
        assertTrue(text, text.contains("boom in acme"));
        z.close();
    }

    private static byte[] readAll(ZipFile z, ZipEntry e) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Copies the entry's whole stream into memory, so the text can be searched as a single
        // string.
        CsUtils.copyStream(z.getInputStream(e), out, true);
        return out.toByteArray();
    }
}
