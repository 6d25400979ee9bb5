/*
 * Answers package queries by combining the system list of installed package names with per-package
 * details read through PkgUtils. The name list is cached in memory and dropped whenever an install
 * broadcast or an ApkCopied message arrives, so the next getInstalledPackages call reads it again.
 * A ClearPackageCache message removes cached details for the listed packages, or for all packages
 * when none are listed. collectPackagesInfo walks the cached names to build filtered detail lists
 * and sends progress messages along the way. getStatus compares a package with its
 * dorbeno-prefixed copy to classify it.
 */
package com.dorbeno.install;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import dorbeno.api.loader.ApkCopied;
import dorbeno.api.pkg.ClearPackageCache;
import dorbeno.api.ui.QueryAppsProgressMsg;

import com.dorbeno.activation.CsonlyUtils;
import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.InstallBroadcastReceiver;
import com.dorbeno.util.ListUtils;
import com.dorbeno.util.Mapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class PackageManagerImpl extends PackageManagerBase
{
    private PackageManager packageManager;
    protected Context appContext;
    /**
     * Names of installed packages; null means the list must be read again, and both
     * invalidateCache and getInstalledPackages hold the instance lock when touching it.
     */
    private List cachedInstalledPackages;
    /**
     * Router on which the constructor registers its two message listeners.
     */
    MsgRouter messageBus;

    public PackageManagerImpl(Context context)
    {
        CsLogger.logDebug("CSA_pm", "ctr");
        // The application context is kept, so this long-lived object holds no shorter-lived
        // context.
        appContext = context.getApplicationContext();
        packageManager = appContext.getPackageManager();

        // Any package change drops the name cache, whatever the package and whether it was
        // installed, replaced or removed.
        InstallBroadcastReceiver receiver = new InstallBroadcastReceiver() {

            @Override
            protected void onPackageChanged(String pkg, boolean installed,
                    boolean replaced)
            {

                invalidateCache();
            }
        };

        receiver.register(appContext);

        messageBus = new MsgRouter(context);

        messageBus.register(ClearPackageCache.class, new MsgListener() {
            @Override
            public void onMessage(Msg msg)
            {
                ClearPackageCache clrPpkCache = (ClearPackageCache) msg;
                // A null or empty pkgs array means clear everything; otherwise each listed name is
                // removed in turn.
                if (clrPpkCache.pkgs == null || clrPpkCache.pkgs.length == 0)
                {
                    CsLogger.logDebug("CSA_pm", "clearing entire cache");
                    PkgUtils.clearAllCache(context);
                } else
                {
                    for (String pkg : clrPpkCache.pkgs)
                    {
                        CsLogger.logDebug("CSA_pm", "clearing pkg cache %s", pkg);
                        PkgUtils.removeFromCache(context, pkg);
                    }
                }
            }
        });

        messageBus.register(ApkCopied.class, new MsgHandler() {
            @Override
            public void onMessage(Msg msg)
            {
                // Dropping the cached names makes the next getInstalledPackages call read them
                // again.
                invalidateCache();
            }
        });
    }

    /**
     * Synchronized together with getInstalledPackages, so a reset cannot interleave with a rebuild
     * in progress.
     */
    final synchronized void invalidateCache()
    {
        CsLogger.logDebug("CSA_pm", "cleared cached installed pacakges");
        cachedInstalledPackages = null;
    }

    @Override
    public synchronized final List getInstalledPackages()
    {
        // Rebuilds only when null; otherwise the same list object goes to every caller until
        // invalidated, so all callers share it.
        if (cachedInstalledPackages == null)
        {
            CsLogger.logDebug("CSA_pm", "updating cached installed pacakges");
            // Flags of 0 request only basic package info.
            List packageInfos = appContext
                    .getPackageManager()
                    .getInstalledPackages(0);
            cachedInstalledPackages = ListUtils.map(packageInfos,
                    new Mapper() {
                        @Override
                        public Object apply(Object obj)
                        {
                            return ((PackageInfo) obj).packageName;
                        }
                    });
            // The app's own package name is appended after this call, so it is in the returned
            // list whatever SideLoadManager does to the list.
            SideLoadManager.correctInstalledPackages(appContext, cachedInstalledPackages);
            // include our own package
            cachedInstalledPackages.add(appContext.getPackageName());
            CsLogger.logDebug("CSA_pm", "done updating %d cached installed pacakges", cachedInstalledPackages.size());
        }
        return cachedInstalledPackages;
    }

    @Override
    public final CSAPackageInfoEx getPackageInfo(String pkg,
            boolean full_check) throws PackageManager.NameNotFoundException, IOException
    {
        // Delegates to PkgUtils with the application context; full_check is passed on unchanged.
        return PkgUtils.getCachedPackageInfo(appContext, pkg, full_check);
    }

    @Override
    public final void clearPackageCache(String pkgName)
    {
        PkgUtils.clearPackageInfo(appContext, pkgName);
    }

    @Override
    public final List getCachedPackageInfos()
    {
        return PkgUtils.listCachedPackages(appContext);
    }

    @Override
    public final List getPackagesInfo(final List filter,
            final boolean with_mhash, final boolean track_progress)
    {
        // system_apps is false here, so both passes of collectPackagesInfo run.
        return collectPackagesInfo(filter, with_mhash, false, track_progress);
    }

    @Override
    public final List getSystemPackagesInfo()
    {
        // No filter, no hash and no progress tracking. The pass over dorbeno-prefixed packages is
        // skipped.
        return collectPackagesInfo(null, false, true, false);
    }

    /**
     * Works in two passes over the installed names. The first pass takes dorbeno-prefixed names
     * without applying the filter or the hash check. The second pass takes all other names.
     * reported counts across both passes, so progress climbs toward all_installed_count.
     */
    private List collectPackagesInfo(final List filter,
            final boolean with_mhash, final boolean system_apps,
            boolean track_progress)
    {
        CsLogger.logDebug("CSA_pm", "getAllPackagesInfo(subset=%s, with_mhash=%s, only_system=%s)",
                ((filter == null) ? "null" : filter), with_mhash,
                system_apps);
        long timeStart = System.currentTimeMillis();
        long lastProgressTimeStamp = System.currentTimeMillis();

        // A HashSet turns each filter check in the second pass into a constant-time lookup.
        HashSet filterSet = null;
        if (filter != null)
        {
            filterSet = new HashSet(filter);
        }

        // The total counts every name, prefixed or not; in system-only mode prefixed names never
        // raise reported, so with 10 names of which 3 are prefixed, progress climbs to 7 of 10
        // before the final 10 of 10 message.
        List old_package_list = getInstalledPackages();
        int all_installed_count = old_package_list.size();
        List output = new ArrayList();

        int reported = 0;
        // A prefixed name whose details throw NameNotFoundException or IOException is left out of
        // the output and the loop continues.
        if (!system_apps)
        {
            for (String old_pkg_name : (List<String>) old_package_list)
            {
                if (CsUtils.matchesDorbenoPrefix(old_pkg_name))
                {
                    reported++;
                    // Messages are throttled: starting at 0 ms, checks at 30 and 60 ms send only
                    // at 60, then a check at 100 waits and one at 115 sends.
                    if (track_progress && isProgressDue(lastProgressTimeStamp))
                    {
                        lastProgressTimeStamp = System.currentTimeMillis();
                        CsLogger.logVerbose("CSA_pm", "sending UI update:" + reported);
                        MsgHandler.send(
                                appContext,
                                new QueryAppsProgressMsg(reported,
                                        all_installed_count));
                    }
                    CSAPackageInfoEx info = null;
                    try
                    {
                        info = PkgUtils.getCachedPackageInfo(appContext, old_pkg_name,
                                with_mhash);
                        output.add(info);
                    } catch (PackageManager.NameNotFoundException e)
                    {
                    } catch (IOException e)
                    {
                    }
                }
            }
        }

        // Counting continues from where the first pass stopped, and reported rises even for names
        // the filter then rejects.
        for (String pkgName : (List<String>) old_package_list)
        {
            if (CsUtils.matchesDorbenoPrefix(pkgName))
            {
                continue;
            }

            reported++;

            if (track_progress)
            {
                if (isProgressDue(lastProgressTimeStamp))
                {
                    lastProgressTimeStamp = System.currentTimeMillis();
                    CsLogger.logVerbose("CSA_pm", "sending UI update:" + reported);
                    MsgHandler.send(appContext, new QueryAppsProgressMsg(
                            reported, all_installed_count));
                }
            }
            // com.dorbeno.sandbox is always considered, even when the filter does not list it.
            if (!"com.dorbeno.sandbox".equals(pkgName))
            {
                if ((filterSet != null) && (!filterSet.contains(pkgName)))
                {
                    continue;
                }
            }
            CSAPackageInfoEx mhashInfo = null;
            try
            {
                mhashInfo = PkgUtils.getCachedPackageInfo(appContext, pkgName, with_mhash);
                // With with_mhash set, a package whose details carry no m_hash is left out.
                if (with_mhash && (mhashInfo.m_hash == null))
                {
                    continue;
                }

                boolean isSystemPkg = mhashInfo.system_flag;

                // In system-only mode a package is dropped only after its details are loaded and
                // show it is not a system package.
                if (system_apps && !isSystemPkg)
                    continue;
                output.add(mhashInfo);

            } catch (PackageManager.NameNotFoundException e)
            {
            } catch (IOException e)
            {
            }

        }

        // The closing full-progress message is sent even when track_progress is false.
        MsgHandler.send(appContext, new QueryAppsProgressMsg(
                all_installed_count, all_installed_count));

        CsLogger.logDebug("CSA_pm", "getAllPackagesInfoInternal took ",
                Long.valueOf(System.currentTimeMillis() - timeStart));

        return output;
    }

    private static boolean isProgressDue(long lastProgressTimeStamp)
    {
        // Strictly greater than 50 ms, so a gap of exactly 50 ms is not yet due.
        return System.currentTimeMillis() - lastProgressTimeStamp > 50;
    }

    @Override
    public final PackageStatus getStatus(String pkg_name)
    {
        // The sandbox copy, named with a "dorbeno." prefix, is read first. Only if it exists is
        // the package itself compared against it.
        PackageStatus status = PackageStatus.Error;

        CSAPackageInfoEx sbx_mhash_info;

        try
        {
            // Reads the copy with the full check; any exception means no readable copy and leads
            // to the fallback classification.
            sbx_mhash_info = getPackageInfo(
                    "dorbeno." + pkg_name, true);
        } catch (Exception e)
        {
            try
            {
                // Fallback: the package itself is read without the full check to see whether it
                // can be read at all.
                CSAPackageInfoEx nomhash_info = getPackageInfo(pkg_name,
                        false);
                // If we managed to read version for fake m_hash we still want
                // to report that app is not installed.
                boolean m_hashNotFaked = (nomhash_info.m_hash == null)
                        || !nomhash_info.m_hash.contains("Fake m_hash");

                // An m_hash that is null or lacks the marker gives NotInSandbox, one containing
                // "Fake m_hash" gives NotInstalled, and an unreadable package also gives
                // NotInstalled.
                status = m_hashNotFaked ? PackageStatus.NotInSandbox
                        : PackageStatus.NotInstalled;
            } catch (Exception e2)
            {
                status = PackageStatus.NotInstalled;
            }
            return status;
        }

        CSAPackageInfoEx pkg_mhash_info;
        try
        {
            // The copy exists; if the package itself cannot be read with the full check, only the
            // copy counts as installed.
            pkg_mhash_info = getPackageInfo(pkg_name, true);
        } catch (Exception e)
        {
            return PackageStatus.OnlyInSandbox;
        }
        // A package whose own m_hash contains the marker text also counts as present only in the
        // sandbox.
        if ((pkg_mhash_info != null)
                && pkg_mhash_info.m_hash != null
                && pkg_mhash_info.m_hash
                        .contains("Fake m_hash"))
        {
            status = PackageStatus.OnlyInSandbox;
        } else
        {
            // A null result for the copy, returned without an exception, is treated as no copy.
            if (sbx_mhash_info == null)
            {
                status = PackageStatus.NotInSandbox;
            } else
            {
                // A null m_hash on the copy never matches, even when the package's own m_hash is
                // also null.
                boolean versionMatch = (sbx_mhash_info.m_hash != null ? sbx_mhash_info.m_hash
                        .equals(pkg_mhash_info.m_hash) : false);
                if (versionMatch)
                {
                    status = PackageStatus.OkInSandbox;
                } else
                {
                    // csonly packages with a differing m_hash are reported as stale
                    boolean excluded = CsonlyUtils
                            .isCsonlyPackage(CsUtils
                                    .addDorbenoPrefix(pkg_name));

                    if (excluded)
                    {
                        status = PackageStatus.StaleInSandbox;
                    } else
                    {
                        // Any other mismatch is reported with both m_hash values in an info log.
                        status = PackageStatus.AppLoaderMismatch;
                        CsLogger.logInfo(
                                "CSA_pm",
                                "AppLoaderMismatch. app mhash - "
                                        + pkg_mhash_info.m_hash
                                        + ", loader mhash - "
                                        + sbx_mhash_info.m_hash);
                    }
                }
            }

        }
        return status;
    }

    @Override
    public final String exportPackageHash(String pkg_name, OutputStream os,
            PackageHashOptions options) throws PackageManager.NameNotFoundException, IOException
    {
        // Delegates to PkgUtils with the application context; the stream and options are passed
        // through unchanged.
        return PkgUtils.extractPackageInfo(appContext, pkg_name, os, options);
    }
}
