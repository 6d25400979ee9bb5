/*
 * Walks the user through a queue of install, uninstall and wait commands that PolicyServices
 * supplies, showing overall and per-download progress until the queue reports DONE and
 * RegistrationManager moves on to the next screen. refreshWithPolicy is the hub: it re-reads the
 * queue, stores its head in toInstall (and the download to watch in trackedCommand), recomputes
 * the progress bar against counts captured once in onCreateView, and sets buttons and text for the
 * head's op. MsgRouter listeners, button clicks, activity results and two timers all feed back
 * into refreshWithPolicy or installCurrentCommand. installCurrentCommand hands the head to
 * InstallActivityWrapper with request code 444, and onActivityResult continues from there. One
 * timer re-runs the refresh every 5 seconds while the head waits; the other polls download
 * progress every second and reports it as a DownloadProgressMsg that the progress listener
 * consumes.
 */
package com.dorbeno.ui.frag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dorbeno.api.downloads.DownloadCompletedMsg;
import dorbeno.api.downloads.DownloadProgressMsg;
import dorbeno.api.pkg.AppInstallationUpdated;
import dorbeno.api.sandbox.SandboxServiceStarted;
import dorbeno.api.ui.BackupFinishedMessage;
import dorbeno.api.ui.BackupServiceReady;
import dorbeno.api.ui.CloseInstallActivityWrapper;
import dorbeno.api.ui.RestoreFinishedMessage;

import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.api.Msg;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.net.NetworkReceiver;
import com.dorbeno.install.DownloadInfo;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.install.InstallActivityWrapper;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.policy.InstallCommand;
import com.dorbeno.policy.InstallCommand.CommandType;
import com.dorbeno.policy.InstallCommand.InstallOp;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.TooManyAppErrorActivity;
import com.dorbeno.ui.UiUtils;
import com.dorbeno.ui.widgets.AppsRefreshListener;
import com.dorbeno.ui.widgets.ProgressLayout;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DownloadCommand;
import com.dorbeno.util.MgmtUtils;
import com.dorbeno.util.TransactionSizeChecker;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the AppsRefreshListener of its ProgressLayout, so the layout calls refresh() below.
 */
public class ProvLoaderIntroFragment extends LoggingFragment implements AppsRefreshListener {

    protected static final String TAG = "ProvLoaderIntroFragment";
    /**
     * Created in onCreateView after the first refresh and stopped in onDestroyView, so listeners
     * only fire while the view exists.
     */
    private MsgRouter msgRouter;
    /**
     * One-shot 5 second re-poll of the queue. refreshWithPolicy cancels the previous timer before
     * scheduling a new one, so at most one refresh is pending. onPause also cancels it.
     */
    private Timer refreshTimer;
    /**
     * Head of the policy queue as of the last refreshWithPolicy. Buttons, listeners and
     * onActivityResult all act on this value rather than re-reading the queue.
     */
    InstallCommand toInstall;
    /**
     * Command whose download progress is shown. Usually the same as toInstall, but while the head
     * waits it may be switched to the first off-market command if that one is also waiting.
     */
    InstallCommand trackedCommand;

    ProgressLayout progressLayout;
    Button installButton;
    Button retryButton;
    /**
     * Set only by the SandboxServiceStarted listener; handleInstallIntent reads it when the
     * sandbox package reports installed.
     */
    boolean rootDetectionFinished = false;
    /**
     * Stops refreshWithPolicy from scheduling a new refresh timer after onDestroyView.
     */
    private boolean viewDestroyed = false;
    /**
     * Captured once per view creation; each counts as one install in the progress total.
     */
    private boolean initialInstallSandbox;
    private boolean initialInstallMgmt;
    private int initialShortcutInstalls; // the original loader packages total
    private int remainingShortcutInstalls; // the remaining apps to install
    private int remainingOffMarketApps; // the remaining off-market commands
    private int initialUninstalls; // the un-install operations at the beginning
    private int remainingUninstalls; // the remaining un-install operations
    private int initialOffMarketApps; // number of off-market commands at the beginning
    private int initialInstallMdm;
    private TextView statusText;

    /**
     * Recreated by each startDownloadUpdates, because a cancelled Timer cannot be scheduled again.
     */
    private Timer downloadUpdatesTimer;
    private TextView totalProgressText;
    private ProgressBar totalProgressBar;
    private ProgressBar downloadProgressBar;

    /**
     * Holds downloadProgressBar; fadeOutDownloads only fills the bar while this layout is visible.
     */
    View downloadLayout;

    public ProvLoaderIntroFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        CsLogger.logVerbose(TAG, "onCreateView");
        View fragView1 = inflater.inflate(LayoutIds2.fragment_prov_loader_intro, container, false);

        CsLogger.logVerbose(TAG, "bindViews");
        // These counts are the denominators of the overall progress bar. They are taken only here,
        // so re-creating the view resets the baseline to whatever is still pending at that moment.
        PolicyServices ps = new PolicyServices(getActivity().getApplicationContext());
        
        initialShortcutInstalls = ps.getLoaderPackages().size();
        // Starts equal to the initial count so progress reads zero until refreshWithPolicy
        // overwrites it moments later.
        remainingShortcutInstalls = ps.getLoaderPackages().size();
        initialOffMarketApps = ps.countOffMarketCommands();
        boolean installMdm = MdmProxy.getInstance().isMdmSupportedNoCapability();
        initialInstallMdm = (installMdm ? 1 : 0);
        initialUninstalls = ps.countUninstallCommands();
        initialInstallSandbox = ps.hasSandboxCommand();
        initialInstallMgmt = ps.hasMgmtCommand();
        
        CsLogger.logVerbose(TAG, String.format(
                "initial values: installMdm: %b, installSandbox: %b, installMgmt: %b, offMarketApps: %d , initialShortcutInstalls: %d, remainingShortcutInstalls: %d, mInitialUnintalls: %d",
                installMdm, initialInstallSandbox, initialInstallMgmt, initialOffMarketApps,
                initialShortcutInstalls, remainingShortcutInstalls, initialUninstalls));
        

        installButton = (Button) fragView1.findViewById(ViewIds.install_button);
        retryButton = (Button) fragView1.findViewById(ViewIds.retry_button);

        // totalLayout
        totalProgressText = (TextView) fragView1.findViewById(ViewIds.total_progress_text);
        totalProgressBar = (ProgressBar) fragView1.findViewById(ViewIds.total_progress_bar);

        // download layout
        downloadProgressBar = (ProgressBar) fragView1.findViewById(ViewIds.download_progress_bar);
        downloadLayout = fragView1.findViewById(ViewIds.download_layout);

        statusText = (TextView) fragView1.findViewById(ViewIds.status_text);

        // Marks the intro as shown, then acts on the current head. If no head was loaded yet, the
        // refresh runs first because refreshWithPolicy assigns toInstall synchronously.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.getPrefs().putBoolean(
                        "pref_prov_loader_intro_shown", true);

                if (toInstall == null) {
                    CsLogger.logVerbose(TAG,
                            "mToInstall is null");
                    refreshWithPolicy(true);
                }
                installCurrentCommand();
            }
        });

        // On FAILURE the package's app state is cleared first, so the retried command starts
        // fresh. Without network it reports error 1402 and shows the no-connectivity title.
        // Otherwise it restores the install button, reconnects to the server and re-reads the
        // queue.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CsLogger.logVerbose(TAG,
                        "retrying " + toInstall);

                if (toInstall.op.equals(InstallOp.FAILURE)) {
                    CSAAppManager.getInstance();
                    CSAAppManager.clearPackage(toInstall.installPkg);
                }

                if (!NetworkReceiver.isNetworkAvailable(getActivity()
                        .getApplicationContext())) {
                    ErrorReporter.reportError(getActivity(), TAG, "no connectivity on retry", 1402);
                    progressLayout.setTitle(getString(StringIds2.no_connectivity));
                    progressLayout.setState(5);
                } else {
                    retryButton.setVisibility(View.GONE);
                    installButton.setVisibility(View.VISIBLE);
                    downloadLayout.setVisibility(View.VISIBLE);
                    // State -1 is the same value refreshWithPolicy sets when a command becomes
                    // ready to install or uninstall.
                    progressLayout.setState(-1);
                    DorbenoServerService.getInstance().reconnect();
                    refreshWithPolicy(true);
                    Toast.makeText(getActivity(), "Reconnecting ...",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        progressLayout = (ProgressLayout) fragView1.findViewById(ViewIds.progress_layout);
        progressLayout.setOperation(getString(StringIds2.please_wait));
        progressLayout.setListener(this);

        // Packages this fragment has handed to the installer. handleInstallIntent also accepts
        // these even when they are not whitelisted.
        handledPackages = new HashSet();
        PolicyServices policyServices = new PolicyServices(getActivity().getApplicationContext());
        List<InstallCommand> commands = policyServices.getInstallCommands();

        // Only logs the queue head; the layout is not changed here.
        if (commands != null && !commands.isEmpty()) {
            CsLogger.logVerbose(TAG, "next install command = " + commands);
            if (!commands.get(0).wait) {
                CsLogger.logVerbose(TAG, "install ready, hiding downloads layout");
            }
        }
        // The flag is reset because the fragment instance outlives its view. The refresh must run
        // before the listeners are registered and before toInstall.wait is read below, since both
        // depend on toInstall being assigned.
        this.viewDestroyed = false;
        refreshWithPolicy(true);
        
        msgRouter = new MsgRouter(getActivity(), null);
        
        // Backup, restore and download events only trigger a refresh through refreshIfReady, so a
        // head that is already installable is not replaced.
        msgRouter.register(BackupServiceReady.class, new MsgListener() {
            @Override
            public void onMessage(Msg msg) {
               refreshIfReady();
            }
        });

        // Failed backups are ignored and leave the screen as it is.
        msgRouter.register(BackupFinishedMessage.class, new MsgListener() {
            @Override
            public void onMessage(Msg msg) {
                BackupFinishedMessage bfm = (BackupFinishedMessage) msg;
                if (bfm.success) {
                   refreshIfReady();
                }
            }
        });

        msgRouter.register(RestoreFinishedMessage.class, new MsgListener() {
            @Override
            public void onMessage(Msg msg) {
                RestoreFinishedMessage rfm = (RestoreFinishedMessage) msg;
                if (rfm.success) {
                    refreshIfReady();
                }
            }
        });

        // Side-loaded packages without the prefix are dropped entirely. When the completed
        // download is the current head, its bar is filled before the refresh.
        msgRouter.register(DownloadCompletedMsg.class, new MsgListener() {

            @Override
            public void onMessage(Msg msg) {
                DownloadCompletedMsg dcm = (DownloadCompletedMsg) msg;
                if (!CsUtils.matchesDorbenoPrefix(dcm.package_name)
                        && SideLoadManager.isSideLoaded(dcm.package_name))
                    return;

                if (dcm.package_name.equals(toInstall.installPkg)) {
                    CsLogger.logVerbose(TAG, "next installation download complete");
                    fadeOutDownloads();
                }

                refreshIfReady();

            }

        });

        // A policy that still needs a root check skips the remaining queue and goes straight to
        // the next screen. Otherwise a full refresh runs with initial set, which resets the
        // waiting UI.
        msgRouter.register(SandboxServiceStarted.class, new MsgListener() {
            @Override
            public void onMessage(Msg msg) {
                rootDetectionFinished = true;
                CsLogger.logVerbose(TAG,
                        "checking root detection status");
                PolicyServices policyServices = new PolicyServices(getActivity()
                        .getApplicationContext());
                boolean rooted = policyServices.isRootCheckNeeded();
                if (rooted) {
                    CsLogger.logVerbose(TAG,
                            "root detected, going to policy complicate screen");
                    RegistrationManager.startNextScreen(
                            getActivity());
                } else {
                    ProvLoaderIntroFragment.this.refreshWithPolicy(true);
                }
            }
        });

        msgRouter.register(DownloadProgressMsg.class, new MsgListener() {

            @Override
            public void onMessage(Msg msg) {

                DownloadProgressMsg message = (DownloadProgressMsg) msg;
                // Ignores reports when nothing is tracked, when they are for another package, or
                // when they equal the last one shown. This suppresses the identical reports the
                // one-second poller produces while a download is stalled.
                if ((trackedCommand == null)
                        || !trackedCommand.installPkg.equals(message.packageName)
                        || message.equals(lastProgressMsg))
                    return;
                CsLogger.logVerbose(TAG,
                        "updating progress: " + message);

                updateDownloadProgress(message.packageName, message.progress,
                        message.max);
                // Each distinct report calls startTimer on the layout. That timer's callback is
                // refresh(), which switches the screen to retry.
                progressLayout.startTimer();//download reports refresh timer
                lastProgressMsg = message;
            }
        });
        
        // Every installation change, whether install or removal, goes through handleInstallIntent.
        msgRouter.register(AppInstallationUpdated.class, new MsgListener() {

            @Override
            public void onMessage(Msg msg) {
                AppInstallationUpdated update = (AppInstallationUpdated) msg;
                handleInstallIntent(update.package_name, update.installed);
            }

        });

        if (!toInstall.wait) {
            CsLogger.logVerbose(TAG,
                    "apk ready, hiding waiting layout - NOT!");
        }

        // shows an error dialog when the activity was started after an MDM failure
        if (getActivity().getIntent().getBooleanExtra("mdm_failure", false)) {
            // The dialog's OK button has no listener, so it only dismisses the dialog.
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

            adb.setMessage(getString(StringIds2.mdm_failure_message)).setPositiveButton(StringIds2.ok,
                    null);
            adb.show();
        }
        return fragView1;
    }

    DownloadProgressMsg lastProgressMsg;

    private HashSet handledPackages;

    /**
     * fills the download progress bar when the download layout is visible
     */
    final void fadeOutDownloads() {
            CsLogger.logVerbose(TAG,
                    "fading out downloads layout");
            // When the layout is already hidden nothing changes; otherwise max 1 and progress 1
            // show the bar as full.
            if (downloadLayout.getVisibility() != View.VISIBLE) {
                CsLogger.logVerbose(TAG,
                        "view is already hidden");
            } else {
                downloadProgressBar.setMax(1);
                downloadProgressBar.setProgress(1);
                
            }
    }

    /**
     * Takes raw values with no scaling: progress 40 with max 200 shows a fifth of the bar.
     * refreshWithPolicy passes 1 and 1 to show a ready command as complete.
     */
    final void updateDownloadProgress(String packageName, int progress, int max) {
        CsLogger.logVerbose(
                TAG,
                "updating download progress: " + packageName +
                        " prog: " + progress +
                        " max:"
                        + max);
        downloadProgressBar.setMax(max);
        downloadProgressBar.setProgress(progress);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling for whatever was tracked before the pause; startDownloadUpdates returns
        // early when trackedCommand is null.
        startDownloadUpdates(trackedCommand);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both timers stop here. The refresh timer is not rescheduled until something calls
        // refreshWithPolicy again.
        stopDownloadUpdates();

        if (refreshTimer != null)
            refreshTimer.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set before the router stops, so a refresh already posted by the timer cannot schedule
        // another one.
        this.viewDestroyed = true;
        msgRouter.stopAll();
        clearProgressLayout();

        if (progressLayout != null) {
            progressLayout.setListener(null);
        }

    }

    /**
     * Stops the ProgressLayout timer so refresh() is not called while no progress is expected.
     */
    private void clearProgressLayout() {
        if (progressLayout != null) {
            progressLayout.stopTimer();
        }

    }

    /**
     * Refreshes only when nothing is loaded yet or the head is still waiting. A head that is
     * already installable is kept, so outside events don't change the command the user is about to
     * confirm.
     */
    final void refreshIfReady() {
        if ((toInstall == null) || toInstall.wait) {
            
            refreshWithPolicy(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Reacts to a package being installed or removed. It either finishes the flow for the MDM
     * client or re-reads the queue, shows how many apps remain, closes the installer and starts
     * the next command.
     */
    protected final void handleInstallIntent(String packageName, boolean installed) {
        
        PolicyServices policyServices = new PolicyServices(getActivity()
                .getApplicationContext());

        CsLogger.logVerbose(TAG,
                "received install intent for pkg " + packageName + " install = "
                        + installed);

        // A package is processed if it is whitelisted or was started by installCurrentCommand; any
        // other package is ignored.
        if (!CsUtils.isPackageWhitelisted(packageName) &&
                !handledPackages.contains(packageName))
            return;

        // Matches by substring, so any package name containing that text counts. The flow ends
        // here: the installer is cancelled and closed, and the next screen starts without another
        // refresh.
        if (installed && packageName.contains("com.dorbeno.mdm")) {
            CsLogger.logVerbose(TAG,
                    "mdm client installed, moving to the next screen");
            MdmProxy.getInstance().bindMdmService();
            sendCancelIntent();
            sendFinishInstaller();
            RegistrationManager.startNextScreen(getActivity());
            
        } else {

            // Reads the queue directly, because toInstall still holds the command from before this
            // event.
            InstallCommand nextCommand = nextInstallCommand(policyServices);

            if (nextCommand.op == InstallOp.WAIT) {
                CsLogger.logVerbose(TAG,
                        "clearing waiting screen");
                sendCancelIntent();
            }

            if (packageName.equals(CsUtils.sandboxPackageName)) {
                CsLogger.logVerbose(
                                TAG,
                                "sandbox installed, root detection finished = " + rootDetectionFinished);
                // When the sandbox finishes installing before SandboxServiceStarted arrives, the
                // button is disabled with state 4. That listener later clears the wait with its
                // own refresh.
                if (!rootDetectionFinished) {
                    CsLogger.logVerbose(
                                    TAG,
                                    "setting to VM is initializing");
                    progressLayout.setState(4);
                    setInstallButtonState(false);
                    sendCancelIntent();
                }
            }

            // Side-loaded packages without the dorbeno prefix are ignored here, the same as in the
            // download-completed listener.
            if (CsUtils.matchesDorbenoPrefix(packageName)
                    || !SideLoadManager.isSideLoaded(packageName)) {

                // The refresh updates the remaining counters used by the toast and the toInstall
                // used by installCurrentCommand, so it must come first.
                refreshWithPolicy(true);
                CsLogger.logVerbose(TAG,
                        "showing toast : total installs " + initialShortcutInstalls
                                + " shortcuts to install " + remainingShortcutInstalls);

                // Installs take precedence over uninstalls. For example, 1 off-market app and 2
                // loaders left shows 3 apps to install. With nothing left to install but
                // uninstalls in the original queue, it shows the remaining uninstall count, which
                // may be zero.
                if ((remainingOffMarketApps + remainingShortcutInstalls) > 0) {
                    UiUtils.showToast(
                            getActivity(),
                            String.format(getString(StringIds2.apps_left_to_install),
                                    (remainingOffMarketApps + remainingShortcutInstalls)));
                } else if (initialUninstalls > 0) {
                    UiUtils.showToast(
                            getActivity(),
                            String.format(getString(StringIds2.apps_left_to_uninstall),
                                    remainingUninstalls));

                } else {
                    UiUtils.showToast(
                            getActivity(),
                            getString(StringIds2.all_apps_installed));
                }

                CsLogger.logVerbose(TAG,
                        "next install command :" + toInstall);
                // The installer wrapper is closed before the next command is started.
                sendFinishInstaller();
                installCurrentCommand();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches the head by op. INSTALL launches the installer, or re-downloads or drops a bad
     * command. UNINSTALL launches the uninstall wrapper. WAIT only closes the installer. Any other
     * op does nothing.
     */
    final void installCurrentCommand() {
        CsLogger.logVerbose(TAG,
                "installing " + toInstall);

        if (toInstall == null) {
            CsLogger.logErrorPlain(TAG,
                    "error, empty install command");
            return;
        }

        // Recorded before launching, so the install broadcast that follows passes the filter in
        // handleInstallIntent.
        if (toInstall.installPkg != null)
            handledPackages.add(toInstall.installPkg);
        
        if (toInstall.op.equals(InstallCommand.InstallOp.INSTALL)) {

            // Only installs other than default and sandbox packages are checked. When
            // markTransactionTooLarge returns true, the activity finishes, the test service runs,
            // and TooManyAppErrorActivity is shown instead of installing.
            if (!CsUtils.isDefaultPackage(toInstall.installPkg)
                    && !CsUtils.isSandboxPackage(toInstall.installPkg)) {
                CSAAppManager.getInstance();
                if (CSAAppManager.markTransactionTooLarge()) {
                    CsLogger.logErrorPlain(
                            TAG,
                            "transaction too large bug. not installing "
                                    + toInstall.installPkg);

                    getActivity().finish();
                    TransactionSizeChecker.runTestServiceAndWait(getActivity(), 0);
                    startActivity(new Intent(getActivity(), TooManyAppErrorActivity.class));
                    return;
                }
            }

            // The URL is neither a market link nor an APK path. The command is reset to its
            // network URI and downloaded again, and the refresh puts the screen back into waiting.
            // No installer is launched this time.
            if (!CsUtils.isMarketOrApkPath(toInstall.url)) {
                CsLogger.logErrorPlain(TAG,
                        "error, install commands directs to none-existing file (parse error)");

                new PolicyServices(getActivity().getApplicationContext());

                String installPkg = toInstall.installPkg;
                CsLogger.logVerbose("PolicyServices", " re-downloading apk : " + installPkg);
                CommandManager.getInstance().resetToNetworkUri(installPkg);
                DownloadCommand command = CommandManager.getInstance().getByPackage(installPkg);
                if (command != null) {
                    CsLogger.logVerbose("PolicyServices", "re downloading " + installPkg);
                    CommandManager.getInstance().download(command);
                } else {
                    CsLogger.logVerbose("PolicyServices", "couldn't find command for  " + installPkg);
                }
                refreshWithPolicy(true);
            } else {
                String filePath = toInstall.url.replace("file://", "");

                // Only prefixed packages are checked. The file's hash is compared against the
                // package name without the prefix. On a mismatch the command is removed, the
                // server connection is re-established and the queue is re-read.
                if (CsUtils.matchesDorbenoPrefix(toInstall.installPkg) &&
                        !CsUtils.hashMatches(filePath,
                                CsUtils.stripDorbenoPrefix(toInstall.installPkg))) {
                    CsLogger.logErrorPlain(TAG,
                            "loader mismatches app " + toInstall.installPkg);
                    CommandManager.getInstance().removeCommand(toInstall.installPkg, true);
                    DorbenoServerService.getInstance().reconnect();
                    refreshWithPolicy(true);
                } else {
                    startCloseInstallerScreen(toInstall);
                }
            }
        } else if (toInstall.op.equals(InstallCommand.InstallOp.UNINSTALL)) {
            // Uses the same request code 444 as the installer, so onActivityResult treats both the
            // same way.
            startActivityForResult(
                    InstallActivityWrapper.uninstallIntent(
                            getActivity(), toInstall.installTitle, toInstall.installPkg),
                    444);
        } else if (toInstall.op.equals(InstallCommand.InstallOp.WAIT)) {
            sendFinishInstaller();
        }
    }

    /**
     * Closes the install wrapper through a CloseInstallActivityWrapper message rather than an
     * intent.
     */
    private void sendFinishInstaller() {
        CsLogger.logVerbose(TAG,
                "sending finish installer message");
        MsgHandler.send(getActivity(), new CloseInstallActivityWrapper());
    }

    /**
     * The cancel extra plus FLAG_ACTIVITY_CLEAR_TOP target a wrapper instance that may already be
     * running. A RESULT_OK reply still reaches onActivityResult under request code 444.
     */
    private void sendCancelIntent() {
        CsLogger.logVerbose(TAG,
                "sending finish intent");
        Intent comp = new Intent(getActivity(), InstallActivityWrapper.class);
        comp.putExtra("cancel", true);

        comp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(comp, 444);
    }

    /**
     * Re-reads the queue and redraws the screen for its head. initial is true for event-driven
     * calls, which also reset the waiting button and start the progress timer. The
     * self-rescheduled 5 second refresh passes false so it leaves those alone. Does nothing once
     * the fragment is detached.
     */
    private void refreshWithPolicy(boolean initial) {
        CsLogger.logVerbose(TAG,
                "refreshing screen with policy");
        final Activity activity = getActivity();
        
        if (activity == null) {
            CsLogger.logVerbose(TAG,
                    "Activity was destroyed before setWithPolicy was called");
        } else {
            PolicyServices ps = new PolicyServices(activity.getApplicationContext());
            
            remainingShortcutInstalls = ps.getLoaderPackages().size();
            boolean installMdm = MdmProxy.getInstance().isMdmSupportedNoCapability();
            remainingOffMarketApps = ps.countOffMarketCommands();
            remainingUninstalls = ps.countUninstallCommands();
            boolean installSandbox = ps.hasSandboxCommand();
            boolean installMgmt = ps.hasMgmtCommand();
            
            // Mgmt and sandbox count as one each. For example, initially both present with 2
            // off-market apps, 3 loaders and 1 uninstall gives a total of 8. If only mgmt is still
            // pending with 1 off-market app, 3 loaders and 1 uninstall, 6 remain, so the bar and
            // text show 2 of 8.
            int currentInitialInstalls = (initialInstallSandbox ? 1 : 0) + (initialInstallMgmt ? 1: 0);
            int currentPendingInstalls = (installMgmt ? 1 : 0) + (installSandbox ? 1 : 0); 
            
            int totalInstalls = currentInitialInstalls + initialOffMarketApps + initialShortcutInstalls + initialUninstalls;
            int remainingInstalls = currentPendingInstalls + remainingOffMarketApps + remainingShortcutInstalls + remainingUninstalls;
            
            totalProgressBar.setMax(totalInstalls);
            totalProgressBar.setProgress(totalInstalls - remainingInstalls);
            
            totalProgressText.setText(String.format(getString(StringIds2.installed_count_format), 
                    totalInstalls - remainingInstalls,  totalInstalls));
            CsLogger.logVerbose(TAG,
                    String.format(
                    "setWithPolicy: loaders:%d,  totalMarketApps:%d, installMdmClient:%b, shortcutUninstalls:%d, install sandbox:%b, mgmt install:%b",
                    remainingShortcutInstalls, remainingOffMarketApps,
                    installMdm, remainingUninstalls, 
                    installSandbox, installMgmt));

            toInstall = nextInstallCommand(ps);            
            // Tracking follows the head by default; the waiting branch may redirect it to an
            // off-market download.
            trackedCommand = toInstall;
            
            // a waiting loader whose app is neither installed nor side-loaded moves on to the next screen
            if (toInstall.op.equals(InstallCommand.InstallOp.WAIT)
                    && toInstall.type.equals(CommandType.LOADER)
                    && !CsUtils.isPackageInstalled(
                            CsUtils.stripDorbenoPrefix(toInstall.installPkg))
                    && !SideLoadManager.isSideLoaded(
                            CsUtils.stripDorbenoPrefix(toInstall.installPkg))) {
                CsLogger.logDebug(TAG,
                        "App for loader " + toInstall.installPkg + " not installed",
                        new Object[0]);
                // Returning here skips enqueueCommand and every UI update below.
                RegistrationManager.startNextScreen(getActivity());
                return;
            }
            
            
            // The head is enqueued on every refresh that gets this far, whatever its op.
            PolicyServices.enqueueCommand(activity, toInstall);

            if (toInstall.op.equals(InstallCommand.InstallOp.DONE)) {
                CsLogger.logVerbose(TAG,
                        "going to next screen");
                clearProgressLayout();
                sendCancelIntent();
                RegistrationManager.startNextScreen(activity);
            } else if (toInstall.op.equals(InstallCommand.InstallOp.FAILURE)) {
                ErrorReporter.reportError(activity, TAG, "loader error, package name - " + toInstall.installPkg, 1401);
                progressLayout.setState(2);
                installButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                statusText.setText(String.format(getString(StringIds2.waiting_for_app),
                        toInstall.installTitle));
            } else if (toInstall.wait) {
                // Subsequent timer refreshes skip this block, so the waiting button is set up once
                // per event.
                if (initial) {
                    progressLayout.startTimer();//install progress reports refresh timer
                    setInstallButtonState(false);
                    installButton.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                    installButton.setText(getString(StringIds2.button_waiting));
                }

                List<InstallCommand> offMarketCommands = ps.getOffMarketCommands();
                if (!offMarketCommands.isEmpty()) {
                    // Only the first off-market command is considered, and only when it is itself
                    // waiting.
                    InstallCommand candidate = offMarketCommands.get(0);
                    if (candidate.wait) {
                        trackedCommand = candidate;
                    }
                }

                // Don't post a refresh while the view is being destroyed.
                if (toInstall.op.equals(InstallCommand.InstallOp.FAILURE)) {
                    CsLogger.logVerbose(TAG,
                            "aborting refresh due to failed install command");
                } else {
                    CsLogger.logVerbose(TAG,
                            "posting a refresh in 5 seconds");
                    // TimerTask runs on the Timer's own thread, so the refresh is posted to the UI
                    // thread, because it touches views. It re-checks getActivity since the
                    // fragment may have detached during the 5 second delay.
                    if (refreshTimer != null) {
                        CsLogger.logVerbose(TAG,
                                "clearing old refresh timer");
                        refreshTimer.cancel();
                    }
                    if (!viewDestroyed) {
                        refreshTimer = new Timer();
                        refreshTimer.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            CsLogger.logVerbose(
                                                            TAG,
                                                            "refreshing with policy");
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    refreshWithPolicy(false);
                                                }
                                            });

                                        }
                                    }
                                }, 5000);
                    }
                }

                // Uses trackedCommand's title, so the text can name the off-market app being
                // downloaded rather than the head.
                statusText.setText(String.format(getString(StringIds2.waiting_for_app),
                        trackedCommand.installTitle));
                startDownloadUpdates(trackedCommand);

            } else {

                // Shows the command as ready: the layout timer stops, the download bar is full and
                // the install button is enabled. UNINSTALL gets the same treatment with its own
                // label; any other op leaves the screen as it is.
                if (toInstall.op.equals(InstallCommand.InstallOp.INSTALL)) {
                    clearProgressLayout();
                    progressLayout.setState(-1);
                    setInstallButtonState(true);
                    installButton.setVisibility(View.VISIBLE);
                    boolean not_update = toInstall.op == InstallCommand.InstallOp.INSTALL;
                    retryButton.setVisibility(View.GONE);
                    updateDownloadProgress(toInstall.installPkg, 1, 1);
                    statusText.setText(not_update ? String.format(getString(StringIds2.install_app),
                            toInstall.installTitle) : String.format(getString(StringIds2.update_app),
                            toInstall.installTitle));
                    // Overrides the label just set by setInstallButtonState with the plain install
                    // string resource.
                    installButton.setText(StringIds2.install);
                    
                } else if (toInstall.op.equals(InstallCommand.InstallOp.UNINSTALL)) {
                    clearProgressLayout();
                    progressLayout.setState(-1);
                    statusText.setText(String.format(getString(StringIds2.uninstall_app),
                            toInstall.installTitle));
                    setInstallButtonState(true);
                    installButton.setText(StringIds2.uninstall);
                    installButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sets the label together with the enabled state. Callers that need another label, such as
     * waiting or uninstall, set it afterwards.
     */
    private void setInstallButtonState(boolean state) {
        installButton.setEnabled(state);

        installButton.setText(state ? getString(StringIds2.install)
                : getString(StringIds2.please_wait));
    }

    /**
     * Stops the periodic download progress updates
     */
    private void stopDownloadUpdates() {
        CsLogger.logVerbose(TAG,
                "stopDownloadUpdates");
        // Calling Timer.cancel again on an already cancelled timer has no effect, so the field is
        // not cleared.
        if (downloadUpdatesTimer != null)
            downloadUpdatesTimer.cancel();
    }

    /**
     * Polls the download progress of the given command every second while it waits
     * and reports it as a DownloadProgressMsg
     * 
     * @param installCmd
     */
    private void startDownloadUpdates(final InstallCommand installCmd) {
        // Cancels first, so at most one poller runs no matter how often this is called.
        stopDownloadUpdates();
        if (progressLayout.hasError()) {
            CsLogger.logVerbose(TAG,
                    "error state, aborting download updates");
        }
        CsLogger.logVerbose(TAG,
                "startDownloadUpdates:"
                        + installCmd);

        if (installCmd == null)
            return;

        // A command that is not waiting needs no polling; its bar is filled at once.
        if (!installCmd.wait) {
            CsLogger.logVerbose(TAG,
                    "apk ready, hiding progress view");
            fadeOutDownloads();
        } else {
            downloadLayout.setVisibility(View.VISIBLE);

            // Polling starts only when the command's op is WAIT. Other waiting commands show the
            // layout without updates.
            if ((installCmd == null || installCmd.op != InstallOp.WAIT)) {
                CsLogger.logVerbose(TAG,
                        "no pending download");
            } else {
                // First run after no delay, then every 1000 ms until stopDownloadUpdates. The task
                // never touches views: it looks up the download by package name, then by id, and
                // sends a DownloadProgressMsg that the router listener applies on its side.
                downloadUpdatesTimer = new Timer();
                downloadUpdatesTimer.schedule(
                        new TimerTask() {

                            @Override
                            public void run() {
                                CsLogger.logVerbose(
                                        TAG,
                                        "updating progress");
                                // Returning here skips this tick only; the timer keeps firing
                                // until it is cancelled.
                                if ((getActivity() == null)
                                        || getActivity().isFinishing())
                                    return;
                                Context notifCtx = getActivity().getApplicationContext();
                                String pkgName = installCmd.installPkg;
                                DownloadCommand dc = CommandManager.getInstance().getByPackage(
                                        pkgName);
                                if (dc == null) {
                                    CsLogger.logVerbose("PolicyServices",
                                            "command not found: " + pkgName);
                                    return;
                                }

                                DownloadInfo di = DownloadManager.getInstance().getDownload(
                                        dc.downloadId);
                                if (di == null) {

                                    CsLogger.logVerbose("PolicyServices",
                                            "download not found :"
                                                    + pkgName);

                                } else {
                                    DownloadProgressMsg msg = new DownloadProgressMsg();
                                    msg.packageName = pkgName;
                                    msg.progress = di.progress;
                                    msg.max = di.max;
                                    MsgHandler.send(notifCtx, msg);
                                }

                            }
                        }, 0, 1000);

            }

        }
    }

    private void startCloseInstallerScreen(InstallCommand cmd) {
        CsLogger.logDebug(TAG,
                "startCloseInstallerScreen",
                new Object[0]);

        Intent comp = new Intent(getActivity(), InstallActivityWrapper.class);

        // With an empty URL nothing is launched, so no result ever arrives for this command.
        if (TextUtils.isEmpty(cmd.url)) {
            return;
        } else if (cmd.url != null && !CsUtils.isMarketPrefixed(cmd.url)) {
            File file = new File(cmd.url.replaceFirst("^file://", ""));
            try {
                file = file.getCanonicalFile();
            } catch (IOException e) {
                CsLogger.logErrorWithThrowable(TAG, "error parsing file", e);
            }

            comp.putExtra("uri", Uri.parse("file://" + file.getAbsolutePath()));
        } else if (!TextUtils.isEmpty(cmd.url) && CsUtils.isMarketPrefixed(cmd.url)) {
            comp.putExtra("uri", Uri.parse(cmd.url));
        }

        // if we are installing the management client, flag it for a restart
        if (MgmtUtils.getMgmtPackageName().equals(cmd.installPkg)) {
            com.dorbeno.util.Prefs prefs = Prefs.getPrefs();
            prefs.putBoolean("restart_mgmt", true);
        }

        comp.putExtra("pkgname", cmd.installPkg);
        comp.putExtra("title", cmd.installTitle);
        comp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(comp, 444);
    }

    /**
     * Returns the head of the list as PolicyServices orders it; the rest of the queue is only
     * logged.
     */
    private static InstallCommand nextInstallCommand(PolicyServices policyServices) {
        List<InstallCommand> commands = policyServices.getInstallCommands();
        CsLogger.logVerbose(TAG,
                "next install command = " + commands);
        return commands.get(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CsLogger.logDebug(TAG,
                "onActivityResult",
                new Object[0]);
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 444, shared by install, uninstall and cancel launches, is handled.
        // RESULT_CANCELED only logs, and other result codes are ignored.
        if (requestCode == 444) {
            CsLogger.logVerbose(TAG,
                    "installation done " + data);
            switch (resultCode) {

                case Activity.RESULT_CANCELED:

                    CsLogger.logVerbose(
                            TAG,
                            "canceled"
                                    + data);
                    break;
                case Activity.RESULT_OK:
                    // Continues with the current toInstall, which may have changed since the
                    // launch if a refresh ran meanwhile. A waiting head is not restarted.
                    if (toInstall.op != InstallCommand.InstallOp.WAIT) {
                        installCurrentCommand();
                    }
            }
        }
    }

    /**
     * Timeout callback from the ProgressLayout. It switches to retry with state 3 and stops
     * download polling, but leaves the 5 second refresh timer running. It then logs the command
     * store's status report.
     */
    @Override
    public final void refresh() {
        CsLogger.logVerbose(TAG,
                "onTimeout, install command = " + toInstall);
        installButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        
        progressLayout.setState(3);
        
        stopDownloadUpdates();
        
        CsLogger.logVerbose(TAG,
                "commands db : " + CommandManager.getInstance().getStatusReport());
        
    }

}
