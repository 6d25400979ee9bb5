/*
 * Tracks which packages count as side-loaded under the device policy, and maps each one to an APK
 * stored in the sandbox data directory's app_csapks folder, named package-versionCode.apk. init
 * must run first. It stores the context that the path lookups use, subscribes to policy messages
 * so that a final policy rebuilds the list, and seeds the list from the current policy. The lookup
 * helpers replace system package info with info parsed from those APKs, and parsed results are
 * cached per package. Copying and deleting files is not done here; CopyApk and DeleteApk messages
 * are sent through MsgHandler instead.
 */
package com.dorbeno.activation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import dorbeno.api.loader.AppBecameSideLoaded;
import dorbeno.api.loader.CopyApk;
import dorbeno.api.loader.DeleteApk;
import dorbeno.api.ui.PolicyReceivedMessage;

import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.policy.InstallCommand;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DownloadCommand;
import com.dorbeno.util.SideLoad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SideLoadManager {
    /**
     * Package names currently treated as side-loaded; cacheSideLoads rebuilds it and readers take
     * the class lock.
     */
    private static List sideLoads = new Vector();
    /**
     * Set by init; findApkPath, applyFinalPolicy and cleanOldApks depend on it, so they need init
     * to have run.
     */
    private static Context appContext;
    private static MsgRouter ipcClient;

    /**
     * Parsed archive PackageInfo keyed by package name; an entry is reused only while its
     * publicSourceDir still equals the current APK path.
     */
    private static Map packageInfoCache = Collections.synchronizedMap(new HashMap());

    /**
     * Per-package locks taken around loading a package's archive info.
     */
    private static HashMap loadLocks = new HashMap();

    private SideLoadManager() { }

    public static void init(Context context) {
        appContext = context;
        ipcClient = new MsgRouter(context);

        // Only a final policy triggers a rebuild, and the rules are read fresh from PolicyClient
        // rather than from the message.
        ipcClient.register(PolicyReceivedMessage.class, new MsgHandler() {
            @Override
            public void onMessage(Msg m) {
                PolicyReceivedMessage msg = (PolicyReceivedMessage) m;
                if (msg.isFianlPolicy) {
                    applyFinalPolicy(PolicyClient.getInstance().getDevicePolicy().app_rules);
                }
            }
        });

        // A missing policy is only logged, so init still returns with the handler registered and
        // an empty side-load list.
        try {
            final DevicePolicy policy = PolicyClient.getInstance().getDevicePolicy();
            cacheSideLoads(policy.app_rules, policy.side_loads);
        } catch (Exception e) {
            CsLogger.logErrorWithThrowable("sideload", "no policy", e);
        }
    }

    /**
     * Rebuilds the list from scratch: first each rule whose source is "enterprise" or whose
     * package is in the set, in rule order, then set members not yet added. Example: rules
     * a(enterprise), b(store) with set {b, c} gives [a, b, c]. The class lock is reentrant, so
     * applyFinalPolicy can call this while already holding it.
     */
    private static void cacheSideLoads(DevicePolicy.AppPolicy[] rules, Set sideLoadSet) {
        synchronized (SideLoadManager.class) {
            sideLoads.clear();

            // app rules update side loads too.
            for (DevicePolicy.AppPolicy rule : rules) {
                if ("enterprise".equals(rule.source)
                        || sideLoadSet.contains(rule.package_name)) {
                    sideLoads.add(rule.package_name);
                }
            }

            for (Object p : sideLoadSet) {
                if (!sideLoads.contains(p)) {
                    sideLoads.add(p);
                }
            }

            CsLogger.logVerbose("sideload", "sideloads " + sideLoadSet);
            CsLogger.logVerbose("sideload", "cacheSideLoads " + sideLoads);
        }
    }

    /**
     * Copies only off-market INSTALL targets with a valid URL outside the dorbeno prefix. The
     * first exception is reported and stops the remaining commands.
     */
    public static void copyAppsToSandbox(Context context) {
        CsLogger.logVerbose("sideload", "copyAppsToSandbox");
        try {
            PolicyServices ps = new PolicyServices(context);
            List<InstallCommand> cmds = ps.getOffMarketCommands();
            for (InstallCommand cmd : cmds) {
                if (cmd.op == InstallCommand.InstallOp.INSTALL &&
                        cmd.type == InstallCommand.CommandType.OFF_MARKET &&
                        !CsUtils.matchesDorbenoPrefix(cmd.installPkg) &&
                        DownloadCommand.isValidUrl(cmd.url)) {
                    requestCopyApk(cmd.installPkg, cmd.url, context); // make sure the apk is in sandbox
                }
            }
        } catch (Exception e) {
            CsLogger.reportBug(new RuntimeException("copyAppsToSandbox failed", e));
        }
    }

    /**
     * @return The correct PackageInfo for side loaded apps,
     *  or null if this is not a side loaded app.
     * @throws PackageManager.NameNotFoundException If this is a side loaded app and we couldn't
     *  find an APK.
     */
    public static PackageInfo correctPackageInfo(PackageManager parent, String name) throws PackageManager.NameNotFoundException {
        CsLogger.logVerboseFormatted("sideload", "correctPackageInfo(%s)", name);
        // Non-side-loaded names return null so the caller can fall back to its normal lookup;
        // side-loaded names get either on-disk info or NameNotFoundException.
        if (!isSideLoaded(name)) {
            return null;
        }

        String pathname = findApkPath(name);
        if (pathname != null) {
            File f = new File(pathname);
            if (f.canRead()) {
                PackageInfo pi = null;
                try {

                    // One lock object per package is created under loadLocks. Different packages
                    // can parse in parallel, while concurrent callers for the same package parse
                    // its archive only once.
                    Object lock;
                    synchronized (loadLocks) {
                        lock = loadLocks.get(name);
                        if (lock == null) {
                            lock = new Object();
                            loadLocks.put(name, lock);
                        }
                    }
                    synchronized (lock) {
                        PackageInfo cachedPkgInfo = (PackageInfo) packageInfoCache
                                .get(name);
                        // Parses again when the cached entry points at a different file, for
                        // example after com.x-7.apk was replaced by com.x-8.apk.
                        if (cachedPkgInfo == null
                                || !cachedPkgInfo.applicationInfo.publicSourceDir
                                .equals(pathname)) {
                            // Only do this when not cached yet (cache per
                            // process)
                            pi = parent.getPackageArchiveInfo(
                                    f.getAbsolutePath(),
                                    PackageManager.GET_SIGNATURES);
                            // Stores the archive path so that the cache check above can compare it
                            // on later calls.
                            pi.applicationInfo.publicSourceDir = f
                                    .getAbsolutePath();
                            CsLogger.logVerbose("sideload", "cached PackageInfo for " + name);
                            packageInfoCache.put(name, pi);
                        }
                        // Reads the entry back from the map, so a fresh parse and a cache hit
                        // return the same way.
                        pi = (PackageInfo) packageInfoCache.get(name);

                    }

                    CsLogger.logVerbose("sideload", "correctPackageInfo("
                            + name + ") = " + pi.versionCode);
                    return pi;
                } catch (Exception ex) {
                    CsLogger.logErrorWithThrowable("sideload",
                            "correctPackageInfo(" + name + ") failed", ex);
                }
            }
        }
        // Reached when there is no APK path, the file is unreadable, or the parse threw.
        throw new PackageManager.NameNotFoundException(name);
    }


    /**
     * Fix the list of installed packages for side loaded applications.
     */
    public static void correctInstalledPackages(Context context, List list) {
        CsLogger.logVerbose("sideload", "correctInstalledPackages");
        // Drops side-loaded names from the caller's list, except the GMS package when no APK
        // exists for it, so that it stays as the system reported it.
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            String pkg = (String) it.next();
            if (isSideLoaded(pkg)) {
                if (isGmsPackage(pkg) && findApkPath(pkg) == null) {
                    CsLogger.logVerbose("sideload",
                            "skipping correct for always install app " + pkg);
                } else {
                    CsLogger.logVerbose("sideload",
                            "correcting package info for " + pkg);
                    it.remove(); // correctPackageInfo2 will trigger a real
                    // lookup and get this from the disk
                    // eventually
                }
            }
        }

        for (File f : CsUtils.listFilesSafe(new File(CsUtils.getSandboxDataDir(context) + "/app_csapks"))) {
            String name = f.getName();
            if (name.endsWith(".apk")) {
                CsLogger.logVerbose("sideload", "correctInstalledPackages added "
                        + name);
                // The package is the text before the first '-': "com.x-12.apk" gives "com.x".
                String pack = name.substring(0, name.indexOf('-'));
                list.add(pack);
            }
        }
    }

    public static boolean isGmsPackage(String pkg) {
        return "com.google.android.gms".equals(pkg);
    }

    public static boolean isSideLoaded(String name) {
        synchronized (SideLoadManager.class) {
            return sideLoads.contains(name);
        }
    }

    /**
     * The version comes from the SideLoad entry, otherwise from the policy's versioncode_target,
     * and stays -1 if both fail. With com.x at version 7, the fast guess is
     * app_csapks/com.x-7.apk.
     */
    public static String findApkPath(String name) {
        int versionCode = -1;

        SideLoad sl = SideLoad.getEntry(name);
        if (sl != null) {
            versionCode = sl.versionCode;
        } else {
            try {
                versionCode = PolicyClient.getInstance().getAppPolicy(name).versioncode_target;
            } catch (Exception e) {
                CsLogger.logErrorWithThrowable("sideload", "failed getting version for package " + name, e);
            }
        }

        // fast guess
        if (versionCode != -1) {
            File f = new File(String.format("%s/%s-%d.apk", CsUtils.getSandboxDataDir(appContext) + "/app_csapks", name, versionCode));
            if (f.exists()) {
                return f.getAbsolutePath();
            }
        }

        // Fallback: the first listed file with the name prefix and an .apk suffix wins, in
        // whatever order listFilesSafe returns them.
        File[] files = CsUtils.listFilesSafe(new File(CsUtils.getSandboxDataDir(appContext) + "/app_csapks"));
        String res = null;
        for (File f : files) {
            String filename = f.getName();
            // Matching on name plus "-" keeps "com.x" from matching "com.xy-1.apk".
            if (filename.startsWith(name + "-") && f.getAbsolutePath().endsWith(".apk")) {
                res = f.getAbsolutePath();
                break;
            }
        }
        return res;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static void applyFinalPolicy(DevicePolicy.AppPolicy[] rules) {
        CsLogger.logVerbose("sideload", "onSetFinalPolicy");

        synchronized (SideLoadManager.class) {
            // The comparison must use the old list, before cacheSideLoads rebuilds it, so that
            // only enterprise packages newly becoming side-loaded get their package cache cleared
            // and an AppBecameSideLoaded message.
            if (CsUtils.currentProcessName().endsWith(":netui")) {
                // clear cache
                for (DevicePolicy.AppPolicy rule : rules) {
                    if ("enterprise".equals(rule.source)) {
                        if (!sideLoads.contains(rule.package_name)) {
                            CsLogger.logDebug("sideload", "clearing package info for " + rule.package_name);
                            PackageManagerBase.get().clearPackageCache(rule.package_name);
                            AppBecameSideLoaded msg = new AppBecameSideLoaded();
                            msg.packageName = rule.package_name;
                            MsgHandler.send(appContext, msg);
                        }
                    }
                }
            }

            // update sideloads when final policy changed
            cacheSideLoads(rules,
                    PolicyClient.getInstance().getDevicePolicy().side_loads);
        }
    }

    /**
     * Writes a minimal zip with a manifest declaring the given package at versionCode 2 and a
     * 100x100 PNG icon. Entry times are fixed at 1 so the bytes do not depend on the clock.
     * Closing the ZipOutputStream also closes fos, and an IOException is rethrown unchecked.
     */
    public static void writeFakeApk(String name, OutputStream fos) {
        try {
            ZipOutputStream zos = new ZipOutputStream(fos);

            ZipEntry manEntry = new ZipEntry("AndroidManifest.xml");
            manEntry.setTime(1);
            zos.putNextEntry(manEntry);
            String manifest = String.format("<manifest package=\"%s\" xmlns:android=\"http://schemas.android.com/apk/res/android\" android:versionCode=\"2\"><application android:name=\".FakeApplication\" android:icon=\"@drawable/fake_png\"></application></manifest>", name);
            zos.write(manifest.getBytes());
            zos.closeEntry();

            ZipEntry pngEntry = new ZipEntry("res/drawable/fake_png.png");
            pngEntry.setTime(1);
            zos.putNextEntry(pngEntry);
            Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, bo);
            zos.write(bo.toByteArray());
            zos.closeEntry();

            zos.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getFakeHash() {
        return "Fake m_hash";
    }

    /**
     * Deletes, by message, each .apk whose package is not side-loaded, and any side-loaded
     * package's file other than the one findApkPath picks.
     */
    public static void cleanOldApks() {
        CsLogger.logInfo("sideload", "cleanOldApks " + sideLoads);

        for (File f : CsUtils.listFilesSafe(new File(CsUtils.getSandboxDataDir(appContext) + "/app_csapks"))) {
            if (f.getAbsolutePath().endsWith(".apk")) {
                // Here the package is the text before the last '-': "com.a-b-3.apk" gives
                // "com.a-b".
                String packageName = f.getName().substring(0, f.getName().lastIndexOf('-'));
                if (!isSideLoaded(packageName)) {
                    CsLogger.logInfo("sideload", "deleting non sideloaded apk " + f.getAbsolutePath());
                    DeleteApk cmd = new DeleteApk();
                    cmd.path = f.getAbsolutePath();
                    MsgHandler.send(appContext, cmd);
                } else if (!findApkPath(packageName).equals(f.getAbsolutePath())) {
                    CsLogger.logInfo("sideload", "deleting old apk " + f.getAbsolutePath());
                    DeleteApk cmd = new DeleteApk();
                    cmd.path = f.getAbsolutePath();
                    MsgHandler.send(appContext, cmd);
                }
            }
        }
    }

    public static void requestCopyApk(String packageName, String uri, Context ctx) {
        if (uri.startsWith("file://")) {
            uri = uri.replaceFirst("file://", "");
        }

        // If there is something obviously wrong with the URI, ignore it.
        if (uri == null || !uri.startsWith("/")
                || CsUtils.matchesDorbenoPrefix(packageName)
                || !isSideLoaded(packageName)) {
            return;
        }

        {
            CopyApk msg = new CopyApk();
            msg.path = uri;
            msg.packageName = packageName;
            MsgHandler.send(ctx, msg);
        }
    }

    /**
     * For a side-loaded package, returns true when it has no APK, when its installed versioncode
     * differs from the policy target, or when either lookup throws. Any other package returns
     * false.
     */
    public static boolean needsReinstall(String pack) {
        if (isSideLoaded(pack)) {
            try {
                CSAPackageInfo pi = PackageManagerBase.get().getPackageInfo(pack, false);
                DevicePolicy.AppPolicy rule = PolicyClient.getInstance().getAppPolicy(pack);
                if (findApkPath(pack) == null || pi.versioncode != rule.versioncode_target) {
                    return true;
                }
            } catch (Exception e) {
                return true;
            }
        }
        return false;
    }
}
