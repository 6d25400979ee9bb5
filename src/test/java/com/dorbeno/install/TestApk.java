package com.dorbeno.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Not a test: builds a small apk with aapt (as the build does) from a manifest of the given
 * package and version, with one activity that answers an action and a scheme; or a workspace
 * loader carrying its app's hash (string loaderhash).
 */
public final class TestApk {
    public static File build(File dir, String pkg, int versionCode, String... more) throws IOException, InterruptedException {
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
        List<String> aapt = new ArrayList<String>(Arrays.asList("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()));
        aapt.addAll(Arrays.asList(more));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("aapt failed for " + pkg);
        }
        return apk;
    }

    public static File loader(File dir, String pkg, String appHash) throws IOException, InterruptedException {
        File values = new File(dir, "res/values");
        values.mkdirs();
        FileWriter w = new FileWriter(new File(values, "strings.xml"));
        w.write("<resources><string name=\"loaderhash\">" + appHash + "</string></resources>");
        w.close();
        return build(dir, pkg, 1, "-S", new File(dir, "res").getPath());
    }
}
