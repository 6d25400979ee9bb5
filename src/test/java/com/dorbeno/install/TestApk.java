package com.dorbeno.install;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

/**
 * Not a test: builds a small apk with aapt (as the build does) from a manifest of the given
 * package and version, with one activity that answers an action and a scheme and the assets in
 * dir/assets; and installs an apk on the device as the package manager does.
 */
public final class TestApk {
    public static File build(File dir, String pkg, int versionCode) throws IOException, InterruptedException {
        return build(dir, pkg, versionCode, null);
    }

    /** A workspace loader carries the hash of the app it was made for as its string loaderhash. */
    public static File build(File dir, String pkg, int versionCode, String loaderHash) throws IOException, InterruptedException {
        return build(dir, pkg, versionCode, loaderHash, null);
    }

    /** An apk that runs under a shared user id (or none). */
    public static File build(File dir, String pkg, int versionCode, String loaderHash, String sharedUserId)
            throws IOException, InterruptedException {
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        FileWriter w = new FileWriter(manifest);
        w.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"1.0\""
                + (sharedUserId == null ? "" : " android:sharedUserId=\"" + sharedUserId + "\"") + ">"
                + "<application android:label=\"Tiny\"><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"com.example.action.OPEN\" /><data android:scheme=\"tiny\" />"
                + "</intent-filter></activity></application></manifest>");
        w.close();
        File apk = new File(dir, pkg + "-" + versionCode + ".apk"), res = new File(dir, "res-" + pkg), assets = new File(dir, "assets");
        new File(res, "values").mkdirs();
        assets.mkdirs();
        w = new FileWriter(new File(res, "values/strings.xml"));
        w.write(loaderHash == null ? "<resources />" : "<resources><string name=\"loaderhash\">" + loaderHash + "</string></resources>");
        w.close();
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-S", res.getPath(), "-A", assets.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("aapt failed for " + pkg);
        }
        return apk;
    }

    /** The workspace loader of an app, made for the app as installed here (its hash), or for none. */
    public static File loader(File dir, String pkg) throws Exception {
        String hash = "none";
        try {
            hash = PackageManagerBase.get().getPackageInfo(pkg, true).m_hash;
        } catch (PackageManager.NameNotFoundException notInstalled) {
        }
        return build(dir, "dorbeno." + pkg, 1, hash);
    }

    /**
     * The package manager's part of an install: the apk's package, signed, with its resources and its
     * data folder (beside the program's); then PACKAGE_ADDED.
     */
    public static void install(Context context, File apk) {
        PackageInfo installed = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.sourceDir = installed.applicationInfo.publicSourceDir = apk.getPath();
        File data = new File(new File(context.getApplicationInfo().dataDir).getParentFile(), installed.packageName);
        data.mkdirs();
        installed.applicationInfo.dataDir = data.getPath();
        installed.signatures = new Signature[] { new Signature("0a0b0c") };
        shadowOf(context.getPackageManager()).installPackage(installed);
        AssetManager assets = ReflectionHelpers.callConstructor(AssetManager.class);
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        ShadowPackageManager.resources.put(installed.packageName, new Resources(assets, null, null));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + installed.packageName)));
    }

    /** The package manager's part of an uninstall: the package and its data folder go; then PACKAGE_REMOVED. */
    public static void uninstall(Context context, String pkg) throws Exception {
        Path data = Paths.get(context.getPackageManager().getApplicationInfo(pkg, 0).dataDir);
        shadowOf(context.getPackageManager()).removePackage(pkg);
        Files.walk(data).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
    }
}
