/*
 * Shows progress while MDM provisioning runs, with one bar for packages downloaded and one for
 * install commands processed. onCreateView reads the install commands from PolicyServices, binds
 * the views and registers MsgRouter listeners that refresh the bars, show errors, or move on to
 * another screen. A one-minute Timer is restarted on progress messages, on resume and on a
 * successful retry, and shows a timeout error if it fires first; onPause cancels it and
 * onDestroyView stops the router. bindViews must run before any listener or update method, since
 * they all use the view fields it sets.
 */
package com.dorbeno.ui.frag;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.view.WindowManager;

import dorbeno.api.downloads.DownloadCompletedMsg;
import dorbeno.api.mdm.MarketUpdateManagmentMsg;
import dorbeno.api.mdm.MdmFailureMsg;
import dorbeno.api.pkg.AppInstallationUpdated;
import dorbeno.api.policy.PolicyViolationNet;
import dorbeno.api.samsung.mdm.MdmServiceConnected;
import dorbeno.api.ui.UpdateAvaliableMsg;

import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mdm.LoaderErrorRetriesExceeded;
import com.dorbeno.mdm.MdmInstallerService;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.net.NetworkReceiver;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.policy.InstallCommand;
import com.dorbeno.policy.InstallCommand.InstallOp;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.ProvLoaderIntroActivity;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.PackageInstallUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Progress bar fragment for the Samsung enterprise MDM interface
 */
public class MdmProgressFragment extends LoggingFragment {
    /**
     * Tag used both for verbose logging and for ErrorReporter reports.
     */
    private static final String TAG = "MdmProgressFragment";
    private ProgressBar downloadsBar;
    private ProgressBar updatesBar;
    private TextView progressText;
    private TextView packageLabel;
    private TextView downloadsText;
    View downloadsLayout;

    /**
     * Count of all install commands at creation, uninstalls included; used as the maximum of the
     * updates bar.
     */
    int totalCount;
    /**
     * Count of distinct packages from non-uninstall commands; used as the maximum of the downloads
     * bar.
     */
    private int downloadTotal;
    /**
     * Kept as a set so a package named by several commands counts once; also passed to
     * countInstallable on every downloads refresh.
     */
    private Set packages;
    TextView errorText;

    /**Error display controls **/
    private View infoView;
    Button retryButton;

    /**
     * A cancelled Timer cannot be scheduled again, so restartTimeout replaces this with a new
     * instance each time.
     */
    private Timer timeoutTimer;
    private MsgRouter messageRouter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

        View layout = inflater.inflate(LayoutIds2.fragment_mdm_progress, group, false);
        ((ViewGroup)layout).setClipChildren(false);

        PolicyServices policyComponent = new PolicyServices(getActivity().getApplicationContext());
        List cmds = policyComponent.getInstallCommands();

        // Example: INSTALL a, WAIT a, UNINSTALL b gives packages {a}, so downloadTotal is 1 while
        // totalCount is 3.
        packages = new HashSet();
        for (Iterator iterator = cmds.iterator(); iterator.hasNext();) {
            InstallCommand cmd = (InstallCommand) iterator.next();
            if (cmd.op != InstallOp.UNINSTALL) {
                packages.add(cmd.installPkg);
            }
        }

        downloadTotal = packages.size();
        totalCount = cmds.size();

        // Views are bound before any listener is registered and before the first updateDownloads
        // call, since both read these fields.
        bindViews(layout);

        messageRouter = new MsgRouter(getActivity(), null);
        messageRouter.register(AppInstallationUpdated.class, new MsgListener() {
            public void onMessage(Msg m) {
                CsLogger.logVerbose(TAG, "updating provisioning/updates ui");

                PolicyServices policyComponent = new PolicyServices(getActivity()
                        .getApplicationContext());

                // Progress is driven by the non-market commands still pending, while the state
                // comes from the first command only; get(0) expects a non-empty list.
                int remainingCount = policyComponent.countNonMarketCommands();
                List cmds = policyComponent.getInstallCommands();
                InstallCommand cmd = (InstallCommand) cmds.get(0);

                switch(cmd.op){
                    // Returning early skips the tail below, so the retry button shown by showError
                    // stays visible and no timeout is scheduled.
                    case FAILURE:
                        CsLogger.logVerbose(TAG, "handling error with "+cmd.installPkg);
                        showError(cmd);
                        return;
                    // After a break, DONE still reaches the shared tail, which hides retry and
                    // restarts the timeout.
                    case DONE:
                        CsLogger.logVerbose(TAG, "updates are over, starting next screen");
                        RegistrationManager.startNextScreen(getActivity());

                        break;
                    case WAIT:
                        //intentional fall-through
                    case INSTALL:
                        //intentional fall-through
                    case UNINSTALL:
                        CsLogger.logVerbose(TAG, "updating progress bar");

                        // For example, totalCount 5 and 2 remaining move the bar to 3.
                        updateProgress(totalCount, remainingCount, cmd.installTitle);
                        break;
                    default:
                        break;
                }
                retryButton.setVisibility(View.INVISIBLE);
                restartTimeout();
            }


        });
        // A finished download hides the retry button and restarts the timeout, as an install
        // update does.
        messageRouter.register(DownloadCompletedMsg.class, new MsgListener() {
            public void onMessage(Msg m) {
                CsLogger.logVerbose(TAG, "updating downloads ui");
                updateDownloads();
                retryButton.setVisibility(View.INVISIBLE);
                restartTimeout();
            }
        });
        // Unlike the download handler, this leaves the retry button as it is.
        messageRouter.register(UpdateAvaliableMsg.class, new MsgListener() {
            public void onMessage(Msg m) {
                CsLogger.logVerbose(TAG, "updating downloads ui");
                updateDownloads();
                restartTimeout();
            }
        });
        // The installer service is started only after the MDM service reports that it is
        // connected.
        messageRouter.register(MdmServiceConnected.class,  new MsgListener() {
            public void onMessage(Msg m) {
                CsLogger.logVerbose(TAG, "starting installer service");
                Intent intent = new Intent(getActivity(), MdmInstallerService.class);
                getActivity().startService(intent);
            }
        });

        // Handles exhausted loader retries by showing the error text and retry button without
        // changing the error message.
        messageRouter.register(LoaderErrorRetriesExceeded.class, new MsgListener() {
            public void onMessage(Msg m) {
               errorText.setVisibility(View.VISIBLE);

                retryButton.setVisibility(View.VISIBLE);

                Display display =
                    ((WindowManager)getActivity().getApplicationContext().getSystemService("window")).getDefaultDisplay();
                // On displays 800 pixels tall or less the downloads section is hidden; nothing in
                // this class makes it visible again.
                boolean lowHigh = display.getHeight() <= 800;
                if(lowHigh){
                    CsLogger.logVerbose(TAG, "hiding downloads layout due to small screen");
                    downloadsLayout.setVisibility(View.GONE);
                }
            }
        });
        messageRouter.register(PolicyViolationNet.class, new MsgListener() {
            public void onMessage(Msg m) {
                PolicyClient client = PolicyClient.getInstance();
                boolean valid = client.doesPolicyStatusAllowLogin();
                // Moves on only when the policy status no longer allows login; otherwise the
                // message is ignored.
                if(valid == false){
                    CsLogger.logVerbose(TAG, "policy violation detected, moving to next screen");
                    RegistrationManager.startNextScreen(getActivity());
                }
            }
        });

        messageRouter.register(MdmFailureMsg.class, new MsgListener() {
            @Override
            public void onMessage(Msg msg) {
                CsLogger.logVerbose(TAG, "MDM failure, going manual");
                // Falls back to the intro activity with the mdm_failure extra set, then finishes
                // the current activity.
                Intent intent = new Intent(getActivity(), ProvLoaderIntroActivity.class);
                intent.putExtra("mdm_failure", true);
                getActivity().startActivity(intent);
                getActivity().finish();

            }
        });
        messageRouter.register(MarketUpdateManagmentMsg.class, new MsgListener() {
            @Override
            public void onMessage(Msg msg) {
                // Same hand-off as MdmFailureMsg, but without the failure extra.
                Intent intent = new Intent(getActivity(), ProvLoaderIntroActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();

            }
        });

        updateDownloads();

        List cmds1 = policyComponent.getInstallCommands();
        CsLogger.logVerbose(TAG, "updating with install command : " + cmds1);
        String initialInfo = "";
        // The first command's title labels the initial screen, with its package name used when the
        // title is empty; with no commands the label text is empty.
        if (cmds1 != null && !cmds1.isEmpty()) {
            initialInfo = TextUtils.isEmpty(((InstallCommand) cmds1.get(0)).installTitle) ? ((InstallCommand) cmds1.get(0)).installPkg
                    : ((InstallCommand) cmds1.get(0)).installTitle;
        }

        // Passing remaining equal to total puts the bar at 0 and the counter at 1 of total, for
        // example 1 of 3.
        updateProgress(totalCount, totalCount, initialInfo);
        updateDownloads();

        CSAAppManager appManager = CSAAppManager.getInstance();
        // A fatal already recorded shows the error at once; restartTimeout then declines to
        // schedule a timer while fatals exist.
        if (appManager.hasFatals()) {
            InstallCommand cmd = (InstallCommand) policyComponent.getInstallCommands().get(0);
            CsLogger.logVerbose(TAG, "handling fatal error on create : "+cmd.installPkg);
            showError(cmd);
        }

        return layout;
    }

    /**
     * Shows the error view and retry button for a failed install command
     */
    final void showError(InstallCommand cmd) {
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);

        FragmentActivity context = getActivity();
        String pkgName = cmd.installPkg;
        // When isTransactionTooLarge reports true, the too-many-apps message is shown instead of
        // the per-app failure message naming the install title.
        boolean missingStore = PackageInstallUtils.isTransactionTooLarge(context);

        if (missingStore) {
            ErrorReporter.reportError(getActivity(), TAG, "too many apps in policy", 1606);
            errorText.setText(getString(StringIds2.error_too_many_apps));

        } else {
            ErrorReporter.reportError(getActivity(), TAG, "mdm could not get update", 1604);
            errorText.setText(String.format(getString(StringIds2.error_update_failed), cmd.installTitle));
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the router keeps listeners from touching views after they are destroyed.
        messageRouter.stopAll();
    }



    public void onResume(){
        super.onResume();
        // Resuming starts a fresh one-minute window, because onPause cancelled the earlier timer.
        restartTimeout();
    }

    public void onPause(){
        super.onPause();
        if(timeoutTimer != null){
            timeoutTimer.cancel();
        }
    }

    /**
     * Starts or restarts the timeout after which an error will be displayed
     */
    final void restartTimeout(){
        CsLogger.logVerbose(TAG, "starting/restarting timeout timer");
        // The earlier timer is cancelled first so that at most one timeout is pending.
        if(timeoutTimer !=null){
            timeoutTimer.cancel();
        }
        CSAAppManager appManager = CSAAppManager.getInstance();
        // With fatals the old timer stays cancelled and the error text is left as shown.
        if (appManager.hasFatals()) {
            CsLogger.logVerbose(TAG, "aborting timer restart due to fatal error");

        }
        else {
            // Only the error text is hidden here; the retry button keeps its state.
            if (errorText.getVisibility() == View.VISIBLE) {
                CsLogger.logVerbose(TAG, "hiding errors view");
                errorText.setVisibility(View.INVISIBLE);
            }

            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                public void run() {

                    // Timer runs on a background thread, so the check skips a fragment already
                    // detached and the view changes are posted to the UI thread.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                ErrorReporter.reportError(getActivity(), TAG, "timeout reached, displaying error message", 1603);
                                // The resource id is passed directly, so TextView resolves the
                                // string itself.
                                errorText.setText(StringIds2.error_timeout);
                                errorText.setVisibility(View.VISIBLE);
                                retryButton.setVisibility(View.VISIBLE);

                            }
                        });
                    }
                }
            }, 1000 * 60);

        }
    }

    void bindViews(View layout){
        CsLogger.logVerbose(TAG, "bindViews");
        downloadsBar = (ProgressBar) layout.findViewById(ViewIds.downloads_progress_bar);
        updatesBar = (ProgressBar) layout.findViewById(ViewIds.updates_progress_bar);
        progressText = (TextView) layout.findViewById(ViewIds.updates_progress_text);
        downloadsText = (TextView) layout.findViewById(ViewIds.downloads_progress_text);
        packageLabel = (TextView) layout.findViewById(ViewIds.package_label);
        downloadsLayout = layout.findViewById(ViewIds.downloads_layout);
        infoView = layout.findViewById(ViewIds.info_view);
        errorText = (TextView) layout.findViewById(ViewIds.error_text);
        retryButton = (Button) layout.findViewById(ViewIds.retry_button);
        // Retry clears a failed package, then either reports missing connectivity or reconnects
        // and restarts the installer.
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                CsLogger.logVerbose(TAG, "retry button clicked");

                PolicyServices policyComponent = new PolicyServices(getActivity().getApplicationContext());

                List commands = policyComponent.getInstallCommands();
                // Like the install-update handler, this reads only the first command and expects
                // the list to be non-empty.
                InstallCommand installCommand = (InstallCommand)commands.get(0);
                if(installCommand.op.equals(InstallOp.FAILURE)){
                    CsLogger.logVerbose(TAG, "failure, clearing package state");
                    CSAAppManager appmgr = CSAAppManager.getInstance();
                    // Clearing the failed package's state lets the installer service try it again.
                    appmgr.clearPackage(installCommand.installPkg);
                }
                boolean connected = NetworkReceiver.isNetworkAvailable(getActivity().getApplicationContext());
                // Without a network the retry button stays visible and no timeout is started, so
                // the user can press it again.
                if(connected == false){
                    ErrorReporter.reportError(getActivity(), TAG, "no connectivity on retry", 1602);
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(getString(StringIds2.error_no_connectivity));
                }
                else{
                    // Reconnects to the server before the installer service restarts, then opens a
                    // new timeout window.
                    DorbenoServerService.getInstance().reconnect();
                    errorText.setVisibility(View.INVISIBLE);
                    retryButton.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(getActivity(), MdmInstallerService.class);
                    getActivity().startService(intent);
                    restartTimeout();
                }
            }
        });
    }

    final void updateDownloads() {
        PolicyServices policyComponent = new PolicyServices(getActivity().getApplicationContext());
        // Counts how many of the tracked packages are installable now; with 2 of 4 ready the bar
        // shows 2 of 4.
        int cachedCount = policyComponent.countInstallable(packages);
        CsLogger.logVerbose(TAG, "updating downloads bar :"+cachedCount+" / "+downloadTotal);
        downloadsBar.setMax(downloadTotal);
        downloadsBar.setProgress(cachedCount);
        downloadsText.setText(String.format(getString(StringIds2.progress_count),cachedCount, downloadTotal));

    }

    final void updateProgress(int totalCount, int remainingCount, String packageName) {
        CsLogger.logVerbose(TAG, "remaining updates = "+remainingCount+" out of "+totalCount+"  package = "+packageName);
        updatesBar.setMax(totalCount);
        // Completed count is total minus remaining, for example 5 and 2 give 3.
        updatesBar.setProgress(totalCount-remainingCount);

        // The counter shows the item in progress, one past the completed count, so 5 total and 2
        // remaining give 4 of 5.
        String progressString = String.format(getString(StringIds2.progress_count),totalCount-remainingCount+1, totalCount);
        progressText.setText(progressString);
        // The maximum is set again from the field, so the bar keeps the creation-time total even
        // when a different total is passed.
        updatesBar.setMax(this.totalCount);

        // Only null gives the unknown-app text; an empty name is still formatted into
        // updating_app.
        if(packageName != null ){
            packageLabel.setText(String.format(getString(StringIds2.updating_app), packageName));
        }
        else{

            packageLabel.setText(StringIds2.updating_unknown_app);
        }


    }


}
