/*
 * Finds sandboxed packages flagged as system apps and wakes them with a boot-completed broadcast.
 * getSystemPackages lists the stopped, prefixed installed packages whose stripped name
 * PackageManagerBase marks system_flag. sendBootComplete takes one such prefixed name, can wait
 * once for its install, and re-checks the flag. It then sends the boot intent to each matching
 * receiver or, when none resolves or SandboxServiceClient has no key, a sandbox command intent.
 * With serially set, each send blocks in sendBroadcastBlocking until an ordered-broadcast
 * confirmation arrives or about twenty seconds pass.
 */
package com.dorbeno.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.install.CSAPackageInfoEx;
import com.dorbeno.install.PackageManagerBase;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BootUtils {

    /**
     * Cached result of hasDexCache: null until first computed, then kept for the life of the
     * process.
     */
    private static Boolean dexCached = null;

    /**
     * @param context
     * @return List<String> - package names of the stopped system packages installed in the system
     */
    public static List getSystemPackages(Context context) {
        // A package qualifies only if its name has the dorbeno prefix, the stripped name is
        // flagged system_flag, and it is still in the stopped state. A lookup failure excludes it.
        PackageManager pm = context.getPackageManager();

        List installedPackages = pm.getInstalledPackages(0);
        List filtered = ListUtils.filter(installedPackages, new Predicate() {
            public boolean test(Object input) {
                return isSystemPackage((PackageInfo) input);
            }

            private boolean isSystemPackage(PackageInfo pi) {
                boolean result = false;
                if (CsUtils.matchesDorbenoPrefix(pi.packageName)) {
                    String packageName = CsUtils.stripDorbenoPrefix(pi.packageName);
                    CSAPackageInfo csaPinf = null;
                    try {
                        csaPinf = PackageManagerBase.get().getPackageInfo(packageName, false);
                    } catch (Exception e) {
                        CsLogger.logErrorWithThrowable("loaderutils", //
                                "error getting package info", e);
                        return result;
                    }
                    if (csaPinf != null && csaPinf.system_flag) {
                        result = true;
                    }
                }
                return result;
            }
        });

        // The names added keep their prefix as installed, which is the form sendBootComplete
        // takes, since it checks the prefix and strips it itself.
        List result = new Vector();
        Iterator it = filtered.iterator();
        while (it.hasNext()) {
            PackageInfo pi = (PackageInfo) it.next();

            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                result.add(pi.packageName);
            }
        }
        return result;
    }

    public static void sendBootComplete(Context context, String pkg, //
            boolean waitForInstall, boolean serially) {

        // Loops at most twice. When waitForInstall is set and the package is not installed, the
        // flag is cleared, the thread sleeps 3 s and the second pass breaks out, so sending goes
        // ahead after one wait whether or not the install finished.
        while (true) {
            CsLogger.logDebug("loaderutils", "sendBootCompleteToSystemApps for pkg=%s", pkg);

            // Names not starting with the dorbeno prefix are ignored and no broadcast is sent.
            if (!pkg.startsWith("dorbeno")) {
                return;
            }

            if (waitForInstall) {
                if (isInstalled(context, pkg)) {
                    break;
                }
                waitForInstall = false;
                CsLogger.logVerbose("loaderutils", //
                        "package " + pkg + " is not yet installed, wait additional 3 secs");
                SystemClock.sleep(3000L);
            } else {
                break;
            }
        }
        
        CSAPackageInfoEx packageInfo;
        try {
            // The metadata lookup uses the stripped name, while the intents below target the full
            // prefixed package name.
            String packageName = CsUtils.stripDorbenoPrefix(pkg);
            packageInfo = PackageManagerBase.get().getPackageInfo(packageName, false);
        } catch (NameNotFoundException e) {
            CsLogger.logErrorWithThrowable("loaderutils", e.getMessage(), e);
            return;
        } catch (IOException e) {
            CsLogger.logErrorWithThrowable("loaderutils", e.getMessage(), e);
            return;
        }

        if (packageInfo != null && packageInfo.system_flag) {
            CsLogger.logDebug("loaderutils", "Package [%s] is a system app", packageInfo.package_name);

            Intent bootIntent = new Intent("dorbeno.android.intent.action.BOOT_COMPLETED");
            // only send to single instance
            bootIntent.setPackage(pkg);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach packages still in the stopped
            // state, which are the ones getSystemPackages returns; Android skips stopped packages
            // without it.
            bootIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            CsLogger.logDebug("loaderutils", "Checking resolver for intent: %s", bootIntent);

            PackageManager pm = context.getPackageManager();
            // Because setPackage limits the query to pkg, every receiver found belongs to it; the
            // check inside the loop enforces the same match.
            List resolveInfos = pm.queryBroadcastReceivers(bootIntent, 0);

            // The boot action goes out only when a receiver exists and SandboxServiceClient
            // reports a key; otherwise the else branch sends the sandbox command intent instead.
            if (resolveInfos != null && resolveInfos.size() > 0 && SandboxServiceClient.hasKey(context)) {

                Iterator resolveIt = resolveInfos.iterator();
                while (resolveIt.hasNext()) {

                    ResolveInfo resolveInfo = (ResolveInfo) resolveIt.next();

                    if (resolveInfo.activityInfo.packageName.equals(pkg)) {

                        // The same Intent is reused with its component replaced for each receiver,
                        // so every matching receiver gets its own explicit broadcast guarded by
                        // the boot-completed permission.
                        bootIntent.setComponent(new ComponentName( //
                                resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name //
                                ));
                        CsLogger.logDebug("loaderutils", //
                                "Sending BOOT_COMPLETE using intent: %s", bootIntent);

                        if (serially) {
                            sendBroadcastBlocking(context, bootIntent, //
                                    "dorbeno.android.permission.RECEIVE_BOOT_COMPLETED");
                        } else {
                            context.sendBroadcast(bootIntent, //
                                    "dorbeno.android.permission.RECEIVE_BOOT_COMPLETED");
                        }
                    }
                }
            } else {
                // Fallback: a package-scoped command intent with no component and no permission,
                // which also reaches stopped packages.
                Intent unstopIntent = new Intent("com.dorbeno.sandbox.CMD");
                unstopIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                unstopIntent.setPackage(pkg);
                CsLogger.logDebug("loaderutils", //
                        "Sending DORBENO_UNSTOP using intent: %s", unstopIntent);
                if (serially) {
                    sendBroadcastBlocking(context, unstopIntent, null);
                } else {
                    context.sendBroadcast(unstopIntent);
                }
            }

        } else {
            CsLogger.logDebug("loaderutils", "not system app => return");
        }
    }

    /**
     * Sends an ordered broadcast whose final result receiver sets run and notifies lock, then
     * waits for that signal in 100 ms slices. The AtomicBoolean is checked before each wait, so a
     * reply that arrives before this thread starts waiting is still seen and does not stall it
     * until the limit.
     */
    private static void sendBroadcastBlocking(//
            Context context, Intent intent, String permission) {
        int cycles = 0;
        final Object lock = new Object();
        final AtomicBoolean run = new AtomicBoolean(false);
        final String pkg = intent.getPackage();

        CsLogger.logVerboseFormatted("loaderutils", "sendBroadcastBlocking(%s, %s)", pkg, intent);
        context.sendOrderedBroadcast(intent, //
                permission, new BroadcastReceiver() {
                    public void onReceive(Context cntxt, Intent data) {
                        CsLogger.logErrorPlain("loaderutils", "receiver received - " + pkg);
                        synchronized (lock) {
                            run.set(true);
                            lock.notify();
                        }
                    }
                }, null, 0, null, null);

        synchronized (lock) {
            try {
                while (!run.get()) {
                    // Stops after 201 waits of 100 ms, about 20 s. With no reply, cycles ends at
                    // 201 and run stays false, so the report below fires.
                    if (200 < cycles) {
                        break;
                    }

                    lock.wait(100);
                    ++cycles;
                }

                if (20 < cycles && !run.get()) {
                    CsLogger.sendSplunkReport(context, "failed to wake up package",
                            pkg, "confirmation broadcast not received for 20 secs");

                }
            } catch (InterruptedException e) {
                // An interruption ends the wait early; the error is logged and reported, and the
                // method returns without a confirmation.
                CsLogger.logErrorWithThrowable("loaderutils", //
                        "interrupted during wait for lock before backup", e);
                CsLogger.reportBug(new RuntimeException("interrupted during wait for lock before backup", e));
            }
        }
    }

    /**
     * this is a fast test, that checks whether the "dalvik-cache" entry
     * of the package's .apk exists.
     */
    private static boolean isInstalled(Context context, String pkgName) {
        // Defaults to true, so when this app has no dex-cache entry to compare with, or any step
        // throws, the package counts as installed and no wait happens.
        boolean installed = true;
        try {
            if (hasDexCache(context)) {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                String sourcePath = pi.applicationInfo.sourceDir;
                // A missing dalvik-cache file for the package's apk is taken to mean its install
                // has not finished.
                String dalvikCacheEntry = getDalvikCachePath(sourcePath);
                installed = new File(dalvikCacheEntry).exists();
            }
        } catch (Exception e) {
            // on failure the package is assumed to be installed
            CsLogger.logErrorWithThrowable("loaderutils", "failed checking isInstalled", e);
        }
        return installed;
    }

    private static String getDalvikCachePath(String location) {
        // this is a magic code from Android
        String dest = location.substring(1).replace("/", "@") + "@classes.dex";
        return "/data/dalvik-cache/" + dest;
    }

    /**
     * Checks once whether this app's own apk has a dalvik-cache entry; if it does not, isInstalled
     * skips its probe and reports true. A lookup failure for this app's own package counts as no
     * cache.
     */
    private static boolean hasDexCache(Context context) {
        if (dexCached == null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                dexCached = new File(getDalvikCachePath(pi.applicationInfo.sourceDir)).exists();
            } catch (NameNotFoundException e) {
                dexCached = false;
            }
        }
        return dexCached;
    }
}
