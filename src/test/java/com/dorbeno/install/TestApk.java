package com.dorbeno.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Not a test: builds a small apk with aapt (as the build does) from a manifest of the given
 * package and version, with one activity that answers an action and a scheme.
 */
public final class TestApk {
    public static File build(File dir, String pkg, int versionCode) throws IOException, InterruptedException {
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        FileWriter w = new FileWriter(manifest);
        w.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"1.0\">"
                + "<application android:label=\"Tiny\"><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"com.example.action.OPEN\" /><data android:scheme=\"tiny\" />"
                + "</intent-filter></activity></application></manifest>");
        w.close();
        File apk = new File(dir, pkg + "-" + versionCode + ".apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("aapt failed for " + pkg);
        }
        return apk;
    }
}
