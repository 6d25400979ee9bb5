/*
 * Singleton that tracks which sandbox loaders still need cs-only activation and decides how to
 * activate them. startMonitoring copies a pending package list into a Vector and keeps it current
 * through install broadcasts. findNonSelfSufficient lists dorbeno. copies whose loader is present,
 * not preinstalled and not self sufficient; countLoaders runs it on the pending list once set, or
 * on the final policy packages before that. shouldActivateCsonly and canActivateCsonlySilently
 * split on that count. addedLoaders, staleLoaders and installSent decide isCsonlyCandidate, which
 * correctPackageInfo uses to overwrite a package's version and hash with its loader's.
 */
package com.dorbeno.activation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import dorbeno.api.net.SendAppsInstalled;

import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.CSAPackageInfoEx;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DownloadCommand;
import com.dorbeno.util.InstallBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Tracks dorbeno.-prefixed loader packages: added loaders, stale loaders and the pending list
 * watched for installs.
 */
public class LoaderManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static LoaderManager instance;

    /**
     * These sets hold package names exactly as callers pass them; markPendingUpdates, for
     * instance, adds names with the prefix stripped.
     */
    private Set addedLoaders = new HashSet();
    private Set staleLoaders = new HashSet();

    /**
     * Null until startMonitoring. After that it is a Vector of CSAPackageInfoEx, and its own
     * monitor guards scans and updates.
     */
    List pendingLoaders = null;

    /**
     * Set by sendInstalledApps and cleared by resetInstallSent. While it is true, isTrackedLoader
     * is true for every package.
     */
    private boolean installSent = false;

    private LoaderManager() {
    }

    public static LoaderManager getInstance() {
        if (instance == null) {
            synchronized (LoaderManager.class) {
                if (instance == null) {
                    instance = new LoaderManager();
                }
            }
        }
        return instance;
    }

    public final void startMonitoring(final Context context, List pendingLoaders) {
        // The Vector copy is what the receiver and countLoaders lock on, so the caller's list is
        // not touched later.
        this.pendingLoaders = new Vector(pendingLoaders);
        final InstallBroadcastReceiver receiver = new InstallBroadcastReceiver() {
            @Override
            protected final void onPackageChanged(String pkg, boolean success, boolean existing) {
                // Removes the first entry with that name, then appends fresh info only on success,
                // so a failed install leaves the package out. The break right after remove stops
                // the for-each loop before it can hit a ConcurrentModificationException.
                synchronized (LoaderManager.this.pendingLoaders) {
                    for (CSAPackageInfoEx i : (List<CSAPackageInfoEx>) LoaderManager.this.pendingLoaders) {
                        if (i.package_name.equals(pkg)) {
                            LoaderManager.this.pendingLoaders.remove(i);
                            break;
                        }
                    }
                    if (success) {
                        try {
                            // An unknown package is dropped silently. Any other failure is sent as
                            // an error report with its stack trace.
                            LoaderManager.this.pendingLoaders.add(PackageManagerBase.get().getPackageInfo(pkg, false));
                        } catch (PackageManager.NameNotFoundException ex1) {
                        } catch (Exception e) {
                            CsLogger.sendSplunkReport(context, e.getMessage(), context.getPackageName(), Log.getStackTraceString(e));
                        }
                    }
                }
            }
        };
        // Registered on the application context so the receiver is not tied to the caller's own
        // context.
        receiver.register(context.getApplicationContext());
    }

    /**
     * Returns dorbeno.X names whose loader X is in the same input, is not preinstalled, and whose
     * dorbeno.X is not self sufficient. Null input means the final policy packages.
     */
    public static List<String> findNonSelfSufficient(List<CSAPackageInfoEx> checkPackageInfos) {
        long startTime = System.currentTimeMillis();

        List<String> loadersToMakeCsonly = new Vector<String>();

        if (checkPackageInfos == null)
            checkPackageInfos = PackageManagerBase.get().getPackagesInfo(
                    PolicyClient.getFinalPolicyPackages(), false, false);
        // The map is built first so a loader is found by its stripped name wherever it sits in the
        // list. Duplicate names keep the last entry.
        Map<String, CSAPackageInfoEx> pkgInfoMap = new HashMap<String, CSAPackageInfoEx>();
        for (CSAPackageInfoEx pkg : checkPackageInfos) {
            pkgInfoMap.put(pkg.package_name, pkg);
        }
        for (CSAPackageInfoEx pkg : checkPackageInfos) {
            if (pkg.package_name.startsWith("dorbeno.")) {

                // The loader must be present in order run it as a cs-only loader.
                CSAPackageInfoEx loader = pkgInfoMap.get(CsUtils.stripDorbenoPrefix(pkg.package_name));
                // e.g. dorbeno.com.foo is listed only if com.foo is also in the input.
                if (loader != null &&
                        ! CsonlyUtils.isPreinstalled(loader) &&
                        ! CsonlyUtils.isSelfSufficient(pkgInfoMap.get(pkg.package_name))) {
                    CsLogger.logVerbose(CsonlyUtils.TAG, pkg.package_name + " is not self sufficient");
                    loadersToMakeCsonly.add(pkg.package_name);
                }

            }
        }

        long deltaTime = System.currentTimeMillis() - startTime;
        CsLogger.logVerbose(CsonlyUtils.TAG,
                "loadersToMakeCsonlyCount - " + loadersToMakeCsonly.size() +
                        " total time - " + deltaTime);

        return loadersToMakeCsonly;
    }

    /**
     * Locks the pending list so the install receiver cannot change it mid-scan. Before
     * startMonitoring, each call queries the final policy packages again.
     */
    private int countLoaders() {
        if (this.pendingLoaders != null) {
            synchronized (pendingLoaders) {
                return findNonSelfSufficient(pendingLoaders).size();
            }
        } else {
            return findNonSelfSufficient(null).size();
        }
    }

    public final void markPendingUpdates() {
        // Nothing is marked after a workspace wipe.
        if (Prefs.isWorkspaceWiped()) {
            return;
        }

        // If there is an update pending for a csonly package, track the
        // package as a loader and mark it as pending install.
        for (DownloadCommand dl : (ArrayList<DownloadCommand>) CommandManager.getInstance().getAllCommands()) {
            String pkg = dl.packageName;
            // All three must hold: a prefixed name, a valid download URL, and a dorbeno copy that
            // is installed and self sufficient.
            if (CsUtils.matchesDorbenoPrefix(pkg) &&
                    DownloadCommand.isValidUrl(dl.networkUri) &&
                    CsonlyUtils.isCsonlyPackage(pkg)) {
                pkg = CsUtils.stripDorbenoPrefix(pkg);
                // No context is passed and no install message is sent.
                CsLogger.logVerboseFormatted(CsonlyUtils.TAG,
                        "pending update for %s - marking as should update csonly", pkg);
                // The stripped name goes into addedLoaders, so isTrackedLoader becomes true for
                // it.
                notifyLoaderInstalled(null, pkg, false);
                CSAAppManager.getInstance();
                CSAAppManager.setPackageState(pkg, AppState.PendingInstall);
            }
        }
    }

    public final void enableCsonlyLoaders(final Context context) {
        // Each package gets its own thread to send its broadcast; the results come back through
        // the receiver in CsonlyUtils.enableCsonly.
        for (final String pkg : findNonSelfSufficient(null)) {
            new Thread() {
                @Override
                public void run() {
                    CsonlyUtils.enableCsonly(context, pkg);
                }
            }.start();
        }
    }

    public final void sendInstalledApps(Context context) {
        // Set before the list is built, so every package counts as tracked even if the lookups or
        // the send fail.
        installSent = true;
        SendAppsInstalled m = new SendAppsInstalled();
        Vector r = new Vector<CSAPackageInfo>();
        // Uses the cached package infos rather than a fresh query.
        List<CSAPackageInfoEx> packageInfos = PackageManagerBase.get().getCachedPackageInfos();
        Map<String, CSAPackageInfoEx> pkgInfoMap = new HashMap<String, CSAPackageInfoEx>();
        for (CSAPackageInfoEx pkg : packageInfos) {
            pkgInfoMap.put(pkg.package_name, pkg);
        }
        for (CSAPackageInfoEx pkgInfoEx : packageInfos) {
            if (pkgInfoEx.package_name.startsWith("dorbeno.")) {
                // The loader must be present in order run it as a cs-only loader.
                CSAPackageInfoEx loader = pkgInfoMap.get(
                        CsUtils.stripDorbenoPrefix(pkgInfoEx.package_name));
                // Only loaders whose versioncode differs from their dorbeno. copy are reported,
                // e.g. com.foo 12 against dorbeno.com.foo 11.
                if (loader != null && loader.versioncode != pkgInfoEx.versioncode) {
                    try {
                        // Reports the loader's full info, not the dorbeno copy's. A failed lookup
                        // skips that loader and files a bug report.
                        r.add(PackageManagerBase.get().getPackageInfo(loader.package_name, true));
                    } catch (Exception e) {
                        CsLogger.reportBug(e);
                    }
                }
            }
        }
        // When no versions differ, the message carries an empty array.
        m.pkgInfos = (CSAPackageInfo[]) r.toArray(new CSAPackageInfo[r.size()]);
        MsgHandler.send(context, m);
    }

    public final boolean isInstallSent() {
        return installSent;
    }

    public final void notifyLoaderInstalled(Context context, String pkg, boolean markInstalled) {
        // The package is added before the lookup, so it stays tracked even when the lookup throws
        // or markInstalled is false.
        addedLoaders.add(pkg);
        SendAppsInstalled sendInstalled = new SendAppsInstalled();
        try {
            sendInstalled.pkgInfos = new CSAPackageInfo[] {
                    PackageManagerBase.get().getPackageInfo(pkg, true) };
            if (!markInstalled) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        // Reached only when the lookup succeeded and markInstalled is true.
        MsgHandler.send(context, sendInstalled);
    }

    public final boolean shouldActivateCsonly(Context context) {

        if (!CsonlyUtils.isCsonlyProcess(context)) {
            return false;
        }

        int loaderCount = countLoaders();

        // The activation screen needs more than two non-self-sufficient loaders, e.g. 3; a missing
        // sandbox csonly file alone also forces it. A check never recorded is not stale.
        if ((loaderCount > 2 && ! CsonlyUtils.isCheckStale()) ||
            ! CsonlyUtils.isSandboxCsonlyPresent(context)) {

            return true;
        }

        return false;
    }

    public final boolean canActivateCsonlySilently(Context context) {

        // Both activation checks return false outright when the sandbox does not report cs-only
        // support.
        if (!CsonlyUtils.isCsonlyProcess(context)) {
            return false;
        }

        int loaderCount = countLoaders();

        // Silent activation covers one or two loaders; at three or more the screen applies
        // instead. Both return true when the sandbox csonly file is missing.
        if ((loaderCount > 0 && loaderCount < 3 && ! CsonlyUtils.isCheckStale()) ||
            ! CsonlyUtils.isSandboxCsonlyPresent(context)) {
            return true;
        }

        return false;
    }

    public final boolean isTrackedLoader(String pkg) {
        // After sendInstalledApps this is true for any name, so isCsonlyCandidate returns false
        // for every package until resetInstallSent.
        return installSent || addedLoaders.contains(pkg);
    }

    public final Set getLoaders() {
        return addedLoaders;
    }

    /**
     * Prefixed packages are skipped. For a candidate whose version differs, pkg's versioncode and
     * m_hash are overwritten in place, e.g. pkg at 11 with its loader at 12 ends at 12.
     */
    public final void correctPackageInfo(CSAPackageInfo pkg, CSAPackageInfo loader) {
        // We don't care about sandbox packages.
        if (CsUtils.matchesDorbenoPrefix(pkg.package_name)) {
            return;
        }
        if (isCsonlyCandidate(pkg.package_name) && pkg.versioncode != loader.versioncode) {
            CsLogger.logVerbose(CsonlyUtils.TAG, "corrected package info for package " + pkg.package_name);
            pkg.versioncode = loader.versioncode;
            pkg.m_hash = loader.m_hash;
        }
    }

    public final boolean isCsonlyCandidate(String pkg) {
        // The prefix is stripped first, so X and dorbeno.X give the same answer.
        pkg = CsUtils.stripDorbenoPrefix(pkg);
        // A candidate's dorbeno copy must be installed and self sufficient, and the package must
        // be neither tracked nor stale.
        return CsonlyUtils.isCsonlyPackage(pkg) && !isTrackedLoader(pkg) && !isStaleLoader(pkg);
    }

    /**
     * Clearing the name from both sets lets the package become a candidate again.
     */
    public final void removeStaleLoader(String pkg) {
        addedLoaders.remove(pkg);
        CsLogger.logVerboseFormatted(CsonlyUtils.TAG, "removeStaleLoader(%s)", pkg);
        staleLoaders.remove(pkg);
    }

    public final void addStaleLoader(String pkg) {
        CsLogger.logVerboseFormatted(CsonlyUtils.TAG, "addStaleLoader(%s)", pkg);
        staleLoaders.add(pkg);
    }

    public final boolean isStaleLoader(String pkg) {
        return staleLoaders.contains(pkg);
    }

    public final void resetInstallSent() {
        installSent = false;
        // Sets false rather than null, so later isSelfSufficient calls skip the device-changed
        // query and treat the device as unchanged.
        CsonlyUtils.osUpgraded = false;
    }
}
