/*
 * Decides whether the "dorbeno."-prefixed sandbox copy of a package can run cs-only, and starts
 * cs-only activation. isSelfSufficient first consults a device-changed policy flag cached in
 * osUpgraded, then sideload version info, then whether a versioned APK file exists under one of
 * two app data directories; isCsonlyPackage wraps it with a package lookup. Other helpers read the
 * sandbox service's feature string, check for a readable csonly file in the sandbox data
 * directory, and judge preinstalled apps by APK path. enableCsonly sends an ordered broadcast
 * whose completion posts a CsonlyActivated message. LoaderManager.resetInstallSent writes
 * osUpgraded.
 */
package com.dorbeno.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import dorbeno.api.loader.CsonlyActivated;

import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.install.CSAPackageInfoEx;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.SideLoad;

import java.io.File;

public final class CsonlyUtils {
    /**
     * Starts at -1, so isCheckStale stays false until this is set to a positive time.
     */
    public static long lastCheckMillis = -1;

    /**
     * Accepts X or dorbeno.X; true only when dorbeno.X is installed and self sufficient, and false
     * on any lookup failure.
     */
    public static boolean isCsonlyPackage(String pkg) {
        boolean result = false;
        try {
            // Stripping and then re-adding the prefix makes "com.foo" and "dorbeno.com.foo" both
            // look up "dorbeno.com.foo".
            pkg = CsUtils.stripDorbenoPrefix(pkg);
            CSAPackageInfo p = PackageManagerBase.get().getPackageInfo("dorbeno." + pkg, false);
            result = isSelfSufficient(p);
        } catch ( PackageManager.NameNotFoundException ex1) {
            /* not found */
        } catch (Exception e) {
            CsLogger.logDebugWithThrowable(TAG, "pkg=" + pkg, e);
        }
        return result;
    }

    static final String TAG = "csonly.utils";

    /**
     * Null means the policy has not been asked yet. The first successful isDeviceChanged result is
     * cached, so the query runs at most once. If the query throws, this stays null and the next
     * call asks again.
     */
    static Boolean osUpgraded = null;

    public static boolean isSelfSufficient(CSAPackageInfo dorbenoPackage) {
        boolean result = false;
        try {

            if (osUpgraded == null) {
                try {
                    osUpgraded = PolicyServices.isDeviceChanged();
                } catch (Exception e) {
                    CsLogger.logDebugWithThrowable(TAG, "failed getting osUpgraded", e);
                }
            }
            // A changed device makes every package report not self sufficient, before any file is
            // checked.
            if (osUpgraded != null && osUpgraded) {
                return false;
            }

            String packageName = CsUtils.stripDorbenoPrefix(dorbenoPackage.package_name);

            // The file checks run unless a sideload entry exists with a different versionCode. For
            // example, an entry at 41 against a package at 42 leaves result false, while an entry
            // at 42, or no entry, goes on to the file checks.
            if (!(SideLoad.hasEntry(packageName) && SideLoad.getEntry(packageName).versionCode != dorbenoPackage.versioncode)) {

                // Check if the package apk is present in the Dorbeno data directory:
                packageName = CsUtils.stripDorbenoPrefix(dorbenoPackage.package_name);

                // e.g. dorbeno.com.foo at version 42 needs
                // /data/data/dorbeno.com.foo/app_csapks/com.foo-42.apk, or the same file name in
                // the vending directory below.
                result = new File(String.format("/data/data/dorbeno.%s/app_csapks/%s-%s.apk", packageName, packageName, dorbenoPackage.versioncode)).exists();

                // Now check for /data/data/dorbeno.com.android.vending/app_csapks.
                if (!result) {
                    result = new File(String.format("/data/data/dorbeno.com.android.vending/app_csapks/%s-%s.apk", packageName, dorbenoPackage.versioncode)).exists();
                }

                if (!result) {
                    CsLogger.logDebug(TAG, "isLoaderSelfSufficient(" + packageName + ") = " + result);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and the method returns whatever result held when the exception
            // was thrown.
            CsLogger.logDebugWithThrowable(TAG, "pkg=" + dorbenoPackage.package_name, e);
        }
        return result;
    }

    public static boolean isCsonlyProcess(Context context) {
        // A null feature string counts as unsupported; otherwise "csonly" only has to appear
        // somewhere in it as a substring.
        String supportedFeatures = SandboxServiceClient.getSupportedFeatures(context);

        // Check if csonly is supported.
        return supportedFeatures != null && supportedFeatures.contains("csonly");
    }

    public static boolean isSandboxCsonlyPresent(Context context) {
        File f;

        // The path is the sandbox data directory plus "/app_pub/csonly". It must both exist and be
        // readable by this process.
        f = new File(CsUtils.getSandboxDataDir(context) + "/app_pub/csonly");

        return f.exists() && f.canRead();
    }

    /**
     * Null info or a null path counts as not preinstalled. Any other path outside /data/app/
     * counts as preinstalled, e.g. /system/app/Foo.apk gives true.
     */
    public static boolean isPreinstalled(CSAPackageInfoEx info) {
        if (info == null) {
            return false;
        }

        if (info.filename == null) {
            return false;
        }

        return !info.filename.startsWith("/data/app/");
    }

    public static void enableCsonly(final Context context, final String pkg) {
        CsLogger.logDebug(TAG, "enableCsonly " + pkg);
        // Only holders of dorbeno.permission.APP receive it; FLAG_INCLUDE_STOPPED_PACKAGES also
        // reaches pkg if it is in the stopped state. The result receiver runs after every
        // receiver, even when pkg has none, so CsonlyActivated is always sent.
        Intent i = new Intent("com.dorbeno.sandbox.CMD");
        i.setPackage(pkg);
        i.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The null scheduler makes the result receiver run on the main thread. The initial code 0,
        // data and extras carry nothing for it to read.
        context.sendOrderedBroadcast(
                i,
                "dorbeno.permission.APP",
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent i) {
                        CsLogger.logDebug(TAG, "enableCsonly " + pkg + " done");
                        CsonlyActivated m = new CsonlyActivated();
                        m.packageName = pkg;
                        // This context is the one passed to onReceive, not the outer enableCsonly
                        // argument.
                        MsgHandler.send(context, m);
                    }
                },
                null, 0, null, null);

    }

    /**
     * Stale only when a check time was recorded and more than 60 000 ms have passed since it. The
     * -1 or 0 value is never stale.
     */
    public static boolean isCheckStale() {
        return lastCheckMillis > 0 && System.currentTimeMillis() - lastCheckMillis > 60 * 1000;
    }
}
