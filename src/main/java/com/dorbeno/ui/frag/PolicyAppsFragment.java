/*
 * Shows policy apps in a ViewPager and drives an update button whose progress reflects downloads
 * and pending installs. onCreateView caches installed packages by name and keeps that cache
 * current through an InstallBroadcastReceiver. The button is shown only when some prefixed package
 * has a different version from its plain counterpart. A click asks LoaderManager to send the
 * installed apps and starts a static one-second Timer; onResume restarts that timer while work is
 * outstanding, and onPause cancels it. Each tick sums bytes into the static updateProgress and the
 * downloadProgress map, then refreshes the pager and button on the UI thread.
 */
package com.dorbeno.ui.frag;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbeno.activation.CsonlyUtils;
import com.dorbeno.activation.LoaderManager;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.ColorRes;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.install.DownloadInfo;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.service.HandleDownloadsIntentService;
import com.dorbeno.state.AppInfo;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.widgets.ProgressButton;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DownloadCommand;
import com.dorbeno.util.InstallBroadcastReceiver;
import com.dorbeno.util.SideLoad;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PolicyAppsFragment extends LoggingFragment
{
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle zero)
    {
        // caching installed packages
        List<PackageInfo> allInstalledPackages = getActivity ().getPackageManager ().getInstalledPackages (0);
        installedPackages = new HashMap<String, PackageInfo> ();
        for (PackageInfo info : allInstalledPackages)
        {
            installedPackages.put (info.packageName, info);
        }

        // A receiver from an earlier view is unregistered before it is replaced, so recreating the
        // view does not leave two registered.
        if (installReceiver != null)
            installReceiver.unregister ();

        installReceiver = new com.dorbeno.util.InstallBroadcastReceiver ()
        {
            @Override
            protected void onPackageChanged (String packageName, boolean isAdded, boolean isReplacing)
            {
                // On an addition, the new package's info is looked up and the pager refreshed; if
                // the lookup fails, the exception is swallowed and the cache just lacks that
                // entry. A removal drops the entry without refreshing the pager.
                if (isAdded)
                {
                    // external package was installed. update the cached map
                    try
                    {
                        PackageInfo info = getContext ().getPackageManager ().getPackageInfo (packageName, 0);
                        installedPackages.put (packageName, info);
                        viewPager.getAdapter ().notifyDataSetChanged ();
                    }
                    catch (Exception e)
                    {
                        // weird. this shouldn't happen. ignore it
                    }
                }
                else
                {
                    if (installedPackages.containsKey (packageName))
                        installedPackages.remove (packageName);
                }
            }
        }.register (getActivity ());


        View frag = inflater.inflate (LayoutIds2.policy_apps_fragment, null /* root */);

        viewPager = (ViewPager) frag.findViewById (ViewIds.policy_apps_pager);
        viewPager.setAdapter (new com.dorbeno.ui.frag.PolicyAppsPagerAdapter (this, getActivity (), getChildFragmentManager ()));

        progressButton = (ProgressButton) frag.findViewById (ViewIds.update_button);
        // When an install was already sent, the button starts disabled at 0.10 plus the last
        // stored progress; for example, 0.10 + 0.5 gives 0.60.
        if (LoaderManager.getInstance ().isInstallSent ())
        {
            progressButton.setEnabled (false);
            progressButton.setProgress (0.10f + updateProgress);
        }
        else progressButton.setEnabled (true);

        progressButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // The button is disabled and reset to 0.10 as a base, and the timer then raises it
                // toward 1.0 while the install is sent.
                LoaderManager.getInstance ().sendInstalledApps (getActivity ());
                refreshUpdateState ();

                viewPager.getAdapter ().notifyDataSetChanged ();

                progressButton.setEnabled (false);
                progressButton.setProgress (0.10f);
                progressButton.invalidate ();
                viewPager.invalidate ();

                startProgressTimer (PolicyAppsFragment.this);
            }
        });

        // Visibility is decided once per view creation from the cached map; later install events
        // do not change it.
        boolean hasUpdates = hasUpdates2 ();
        if (hasUpdates)
            progressButton.setVisibility (View.VISIBLE);
        else
            progressButton.setVisibility (View.GONE);

        frag.setBackgroundColor (getResources ().getColor (ColorRes.policy_apps_background));
        return frag;
    }


    @Override
    public void onResume ()
    {
        super.onResume ();

        // The timer restarts on resume only while an install is sent or loaders remain, the same
        // test refreshUpdateState uses.
        if (LoaderManager.getInstance ().isInstallSent () || !LoaderManager.getInstance ().getLoaders ().isEmpty ())
        {
            startProgressTimer (this);
        }
    }

    @Override
    public void onPause ()
    {
        super.onPause ();
        // The timer is static, so this cancels it for every instance, not just this one.
        if (updateTimer != null)
            updateTimer.cancel ();
    }

    @Override
    public void onDestroyView ()
    {
        super.onDestroyView ();
        if (installReceiver != null)
            installReceiver.unregister ();
        installReceiver = null;
    }

    /**
     * Synchronized on the class and replacing the static timer, so at most one schedule runs at a
     * time; each tick reads and writes through the given fragment.
     */
    public static synchronized void startProgressTimer (final PolicyAppsFragment fragment)
    {
        if (updateTimer != null)
        {
            updateTimer.cancel ();
        }

        updateTimer = new Timer ();
        TimerTask task = new TimerTask ()
        {
            @Override
            public void run ()
            {
                // Sizes are summed as ints, from each DownloadInfo and, for pending installs, from
                // the file length cast to int.
                int totalBytes = 0;
                int downloadedBytes = 0;
                {
                    // downloads
                    CSAAppManager.getInstance ();
                    // Each app waiting for update needs a DownloadCommand under its prefixed name
                    // and a matching DownloadInfo. If either is missing, the whole tick returns,
                    // leaving updateProgress, the button and the pager unchanged until the next
                    // second.
                    for (AppInfo info : (List<AppInfo>) CSAAppManager.getInfosByState (AppState.WaitingForUpdate))
                    {
                        String packageName = info.packageName;
                        DownloadCommand command = CommandManager.getInstance ().getByPackage (CsUtils.addDorbenoPrefix (packageName));

                        if (command == null)
                        {
                            CsLogger.logVerbose (TAG, "command not found: " + packageName);
                            return;
                        }

                        DownloadInfo dinfo = DownloadManager.getInstance ().getDownload (command.downloadId);
                        if (dinfo == null)
                        {
                            CsLogger.logVerbose (TAG, "download not found :" + packageName);
                            return;
                        }
                        totalBytes += dinfo.totalSize;
                        downloadedBytes += dinfo.downloadedSize;
                        // Stores a per-package fraction keyed by the name from AppInfo; 250 of
                        // 1000 bytes stores 0.25.
                        downloadProgress.put (packageName, (float) dinfo.downloadedSize / (float) dinfo.totalSize);
                    }
                }

                {
                    // installs: progress is taken from the downloaded package file
                    CSAAppManager.getInstance ();
                    // A pending install counts its downloaded file as complete, adding its length
                    // to both totals and storing 1.0 under the stripped name; an absent file adds
                    // nothing.
                    for (AppInfo info : (List<AppInfo>) CSAAppManager.getInfosByState (AppState.PendingInstall))
                    {
                        String downloadedPackageFile = HandleDownloadsIntentService.getDownloadFilePath (fragment.getActivity (), CsUtils.addDorbenoPrefix (info.packageName));
                        File file = new File (downloadedPackageFile);
                        if (file.exists ())
                        {
                            totalBytes += (int) file.length ();
                            downloadedBytes += (int) file.length ();
                            downloadProgress.put (CsUtils.stripDorbenoPrefix (info.packageName), 1.0f);
                        }
                    }
                }

                // A zero total gives 0 instead of dividing; otherwise, for example, 300 downloaded
                // of 1200 gives 0.25.
                float progress = (totalBytes == 0) ? 0 : ((float) downloadedBytes / (float) totalBytes);
                updateProgress = progress;

                // Button progress maps the fraction onto the range 0.10 to 1.0: 0.25 becomes 0.10
                // + 0.225 = 0.325.
                if (LoaderManager.getInstance ().isInstallSent ())
                    fragment.progressButton.setProgress (0.10f + 0.9f * progress);

                // The pager and button refresh is posted to the UI thread, where exceptions are
                // logged rather than propagated.
                fragment.getActivity ().runOnUiThread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        try
                        {
                            fragment.viewPager.getAdapter ().notifyDataSetChanged ();
                            fragment.refreshUpdateState ();
                            fragment.viewPager.invalidate ();
                            fragment.progressButton.invalidate ();
                        }
                        catch (Exception e)
                        {
                            CsLogger.logErrorWithThrowable (TAG, "exception - ", e);
                        }
                    }
                });
            }
        };

        // start once, repeat every second
        updateTimer.schedule (task, 0, 1000);
    }

    /**
     * @return true if there are any dorbeno packages with updates.
     */
    private boolean hasUpdates2 ()
    {
        // Only keys starting with dorbeno. are checked, each stripped and passed to needsUpdate;
        // the first match returns true.
        for (String packageName : installedPackages.keySet ())
        {
            if (packageName.startsWith ("dorbeno."))
            {
                if (needsUpdate (CsUtils.stripDorbenoPrefix (packageName)))
                {
                    CsLogger.logVerboseFormatted (TAG, "hasUpdates(%s) = true", packageName);
                    return true;
                }
            }
        }
        CsLogger.logVerbose (TAG, "hasUpdates = false");
        return false;
    }

    /**
     * True only when both the plain and the prefixed package are in the cache, their versionCodes
     * differ in either direction, CsonlyUtils accepts the plain name, and SideLoad has no entry
     * for it.
     */
    final boolean needsUpdate (final String packageName)
    {
        PackageInfo packageInfo = installedPackages.get (packageName);
        PackageInfo dorbenoPackageInfo = installedPackages.get (CsUtils.addDorbenoPrefix (packageName));
        return (packageInfo != null
                && dorbenoPackageInfo != null
                && packageInfo.versionCode != dorbenoPackageInfo.versionCode
                && CsonlyUtils.isCsonlyPackage (packageInfo.packageName)
                && !SideLoad.hasEntry (packageInfo.packageName));
    }


    public final void refreshUpdateState ()
    {
        // Uses the same condition as onResume's restart check.
        updatePending = LoaderManager.getInstance ().isInstallSent () || !LoaderManager.getInstance ().getLoaders ().isEmpty ();
    }


    /**
     * Static and public, so it is shared across instances and written by the timer thread each
     * tick.
     */
    public static HashMap<String, Float> downloadProgress = new HashMap<String, Float> ();


    private InstallBroadcastReceiver installReceiver;

    private static final String TAG = "PolicyAppsFragment";

    ViewPager viewPager;

    ProgressButton progressButton;


    HashMap<String, PackageInfo> installedPackages;


    /**
     * Static so one timer serves all instances.
     */
    private static Timer updateTimer;


    private boolean updatePending = false;

    /**
     * The last overall fraction computed by the timer; onCreateView reads it to seed the button
     * when an install is already sent.
     */
    static float updateProgress;
}
