/*
 * Drains the queued install commands from PolicyServices, handing each install or uninstall to the
 * MdmProxy singleton and showing progress and failures in one notification. onCreate builds the
 * queue, records the starting non-market command count for the progress bar, starts binding the
 * MDM service and listens for policy violations. onHandleIntent then loops, taking the head
 * command each pass and rebuilding the queue afterwards. The stopRequested flag ends the loop and
 * is set by the violation listener, by fatal cases and by reportInstallFailure. failureCount
 * carries consecutive failures across passes. MdmProxy.initialize must have run first, since
 * getInstance returns null until then.
 */
package com.dorbeno.mdm;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import dorbeno.api.mdm.MarketUpdateManagmentMsg;
import dorbeno.api.mdm.MdmFailureMsg;
import dorbeno.api.pkg.AppInstallationUpdated;
import dorbeno.api.policy.PolicyViolationNet;

import com.dorbeno.api.Msg;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.DrawableIds;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.pkg.holder.Environment;
import com.dorbeno.policy.InstallCommand;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.LoggingActivity;
import com.dorbeno.util.LoggingIntentService;
import com.dorbeno.util.MgmtUtils;

/**
 * Service that works through the queued install commands using the MDM service
 * and shows the installer progress and error notifications.
 */
public class MdmInstallerService extends LoggingIntentService {
    /**
     * Name handed to the superclass constructor.
     */
    private static String serviceName = "mdm installer service";
    /**
     * First built in onCreate, then rebuilt at the end of every loop pass so each pass reads fresh
     * queue state.
     */
    private PolicyServices installQueue;
    /**
     * Checked before each loop pass. Nothing resets it to false, so once set no further command
     * runs in this instance.
     */
    boolean stopRequested = false;
    /**
     * Counts consecutive failed non-WAIT commands. It is reset on any success and whenever a
     * failure is reported or the app limit stops the run.
     */
    private int failureCount = 0;
    /**
     * Maximum of the progress bar, taken once in onCreate from the non-market command count.
     */
    private int progressMax;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private MsgRouter messageRouter;

    public MdmInstallerService() {
        super(serviceName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CsLogger.logVerbose("MdmInstallerService", "onCreate");
        installQueue = new PolicyServices(this);
        // A fresh instance starts at 0, so this captures the count at creation. If there are no
        // non-market commands it stays 0 and the bar has no range.
        if (progressMax == 0) {
            progressMax = installQueue.countNonMarketCommands();
        }
        // Binding is asynchronous, so starting it here gives the connection time to arrive.
        // installPackage and uninstallPackage bind again if it has not.
        MdmProxy.getInstance().bindMdmService();

        messageRouter = new MsgRouter(this, null);
        // Listen for policy violations
        messageRouter.register(PolicyViolationNet.class, new MsgListener() {
            @Override
            public void onMessage(Msg msg) {
                // Only a violation that blocks login stops the service. The worker loop sees
                // stopRequested at its next check and exits after its current pass.
                if (!PolicyClient.getInstance().doesPolicyStatusAllowLogin()) {
                    CsLogger.logVerbose("MdmInstallerService",
                            "policy compliance issue, stopping");
                    stopRequested = true;
                    stopSelf();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CsLogger.logVerbose("MdmInstallerService", "hiding mdm installer and unpdates notifications");
        // Stops the Environment singleton when the service is torn down.
        Environment.getInstance().stop();
        // Every notification in this service uses id 123, so this replaces whichever progress or
        // error notification is showing. Cancelling it 3 seconds later, without holding up the
        // main thread, removes an error notification as well.
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentText(getString(StringIds2.installerFinishedText)).setSmallIcon(DrawableIds.progressIcon).setProgress(0, 0, false);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(123, notificationBuilder.build());
        final NotificationManager finishedNotification = notificationManager;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finishedNotification.cancel(123);
            }
        }, 3000);

        // Shuts down the router created in onCreate, which holds the violation listener.
        messageRouter.stopAll();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CsLogger.logVerbose("MdmInstallerService", "onHandleIntent:" + LoggingActivity.dumpIntent(intent));
        // Handle queued commands while there are any left
        int counter = 0;
        // Because the queue is rebuilt each pass, a command stays at the head until queue state
        // changes. A WAIT command therefore just comes round again on the next pass.
        while (installQueue.hasThingsToDo() && !stopRequested) {
            CsLogger.logVerbose("MdmInstallerService", "handling commands counter :" + counter);
            ++counter;
            // Check if policy is loaded
            CsLogger.logVerbose("MdmInstallerService", "handling next install command");
            // Each break handleCommand skips the rest of the pass but still reaches the queue
            // reload below. The loop condition then ends the run if stopRequested was set.
            handleCommand:
            {
                // No command runs until the policy is final. Commands stay queued and the run
                // stops.
                if (!PolicyClient.getInstance().isPolicyFinal()) {
                    CsLogger.logVerbose("MdmInstallerService", "policy not yet loaded, closing");
                    stopRequested = true;
                    stopSelf();
                    break handleCommand;
                }
                if (!installQueue.hasThingsToDo()) {
                    CsLogger.logVerbose("MdmInstallerService", "nothing to do. closing");
                    stopSelf();
                    break handleCommand;
                }
                // Pull the next install command
                InstallCommand installCommand = installQueue.getInstallCommands().get(0);
                CsLogger.logVerbose("MdmInstallerService", "next install command = " + installCommand);
                CsLogger.logVerbose("MdmInstallerService", "checking if uninstall-install is needed");
                boolean opSuccess = true;
                installQueue.enqueueCommand(getApplicationContext(), installCommand);
                // Counted after enqueueCommand. The bar later shows progressMax minus this value.
                int progress = installQueue.countNonMarketCommands();
                // Handle the install command
                switch (installCommand.op) {
                    case INSTALL:
                        // Refuse to install more apps once the device limit is reached
                        String strPackageName = CsUtils.stripDorbenoPrefix(installCommand.installPkg);
                        // Default and sandbox packages are exempt from the installed-app limit
                        // check.
                        if (!CsUtils.isDefaultPackage(installCommand.installPkg) && !CsUtils.isSandboxPackage(installCommand.installPkg)) {
                            CSAAppManager csaAppManager = CSAAppManager.getInstance();
                            // A true result stops the whole run as fatal. The command is not
                            // attempted and no error notification is shown.
                            if (csaAppManager.markTransactionTooLarge()) {
                                CsLogger.logErrorPlain("MdmInstallerService",
                                        "too many installed apps. not installing " + installCommand.installPkg);
                                ErrorReporter.reportInstallError(this, installCommand.installPkg,
                                        "Too many installed apps",
                                        "Too many apps in policy for this device. Contact your System Administrator");
                                stopRequested = true; // fatal
                                stopSelf();
                                failureCount = 0;
                                break handleCommand;
                            }
                        }
                        // When the command installs the management app itself, restart_mgmt is
                        // persisted. For a market URL the manual-mode message is sent and a stop
                        // requested, but no break follows, so the MDM install call below still
                        // runs for this command.
                        if (MgmtUtils.getMgmtPackageName().equals(installCommand.installPkg)) {
                            // Installing the management app itself: flag it for restart
                            Prefs.getPrefs().putBoolean("restart_mgmt", true);
                            if (CsUtils.isMarketPrefixed(installCommand.url)) {
                                CsLogger.logVerbose("MdmInstallerService", "market url, sending manual mode message");
                                MsgHandler.send(this, new MarketUpdateManagmentMsg());
                                stopRequested = true;
                                stopSelf();
                            }
                        }
                        // Only a return of 1 counts as success. The proxy's 2, returned when no
                        // service interface is available, counts as a failure like any other
                        // value.
                        int res = MdmProxy.getInstance().installPackage(
                                CsUtils.unwrapFilePath(installCommand.url), installCommand.installPkg);
                        opSuccess = res == 1;
                        CsLogger.logVerbose("MdmInstallerService", "installing: " + installCommand + " with success :" + String.valueOf(opSuccess));
                        // Shown after the call returns, so the bar reflects the count taken before
                        // this command ran.
                        showProgressNotification(progress, progressMax, getString(StringIds2.installingFormat), installCommand.installTitle);
                        break;
                    case UNINSTALL:
                        opSuccess = MdmProxy.getInstance().uninstallPackage(installCommand.installPkg) == 1;
                        CsLogger.logVerbose("MdmInstallerService", "uninstalling: " + installCommand + " with success :" + String.valueOf(opSuccess));
                        showProgressNotification(progress, progressMax, getString(StringIds2.installingFormat), installCommand.installTitle);
                        break;
                    // Nothing is attempted, and the failure tracking below skips WAIT, so waiting
                    // never counts as a failure.
                    case WAIT:
                        CsLogger.logVerbose("MdmInstallerService", "waiting on :" + installCommand);
                        break;
                    // A FAILURE command is reported at once without retries. The break skips the
                    // SDK pause and failure counting.
                    case FAILURE:
                        CsLogger.logVerbose("MdmInstallerService", "failure, bailing");
                        // Terminal state, don't retry
                        String title = installCommand.installTitle;
                        String installPkg = installCommand.installPkg;
                        String installApk = CsUtils.unwrapFilePath(installCommand.url);
                        reportInstallFailure(title, installPkg);
                        break handleCommand;
                    // opSuccess stays true here, so an unknown op resets failureCount.
                    default:
                        CsLogger.logErrorPlain("MdmInstallerService", "unknown install command op.");
                        break;
                }
                // Devices below API 17 get a 2-second pause after each command that reaches this
                // point.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    CsLogger.logVerbose("MdmInstallerService", "safety sleep for 2 seconds");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        CsLogger.logVerboseWithThrowable("MdmInstallerService", "error sleeping: ", e);
                    }
                    CsLogger.logVerbose("MdmInstallerService", "done sleeping");
                }
                // Track consecutive failures, except for 'wait' commands
                if (installCommand.op != InstallCommand.InstallOp.WAIT) {
                    if (opSuccess) {
                        CsLogger.logVerbose("MdmInstallerService", "clearing mFailureCounter, " + failureCount);
                        failureCount = 0;
                    } else {
                        String title = installCommand.installTitle;
                        String installPkg = installCommand.installPkg;
                        String installApk = installCommand.url;

                        failureCount++;
                        // after more than 3 failures notify the user and stop trying to install
                        CsLogger.logVerbose("MdmInstallerService", "MDM installer failure for command : " + installPkg + " failure counter = " + failureCount);
                        // Example: three failures in a row give counts 1, 2 and 3, and each waits
                        // 5 seconds before the retry. The fourth makes it 4, which reports the
                        // failure and stops the run.
                        if (failureCount > 3) {
                            installApk = CsUtils.unwrapFilePath(installApk);
                            reportInstallFailure(title, installPkg);
                        } else {
                            // If we are still to retry
                            CsLogger.logVerbose("MdmInstallerService", "retrying after delay");
                            // Pauses 5 seconds before the next pass retries the command, which is
                            // still at the head of the queue.
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Reload the install queue
            installQueue = new PolicyServices(this);
        } // ends command handling loop
        CsLogger.logVerbose("MdmInstallerService", "nothing to do, notifying UI");
        // Sent on every exit, whether the queue emptied or a stop was requested.
        MsgHandler.send(this, new AppInstallationUpdated());
        // Up to date is announced only when the reloaded queue is empty. A stop with commands left
        // skips it.
        if (!installQueue.hasThingsToDo()) {
            PolicyServices.notifyUpToDate();
        }
        stopSelf();
    }

    /**
     * Ends the run after a failed command. For a sandbox package it persists mdm_failure, which
     * makes MdmProxy.isMdmUsable return false from then on and pushes later installs to the manual
     * flow. For other packages it marks the prefix-stripped package InstallFailed. Either way it
     * shows the error notification, requests a stop and clears failureCount.
     */
    private void reportInstallFailure(String title, String installPkg) {
        CsLogger.logVerbose("MdmInstallerService", "operation failed:" + installPkg + ", finishing service");
        if (CsUtils.isSandboxPackage(installPkg)) {
            CsLogger.logVerbose("MdmInstallerService", "mdm failure, folding back to manual flow");
            ErrorReporter.reportError(MdmInstallerService.this, "MdmInstallerService", "mdm failure detected, folding back to manual", 1605);
            // publish mdm failure
            MsgHandler.send(this, new MdmFailureMsg());
            Prefs.getPrefs().putBoolean("mdm_failure", true);
        } else {
            CSAAppManager appManager = CSAAppManager.getInstance();
            String strPackageName = CsUtils.stripDorbenoPrefix(installPkg);
            appManager.setPackageState(strPackageName, AppState.InstallFailed);
        }
        showMdmErrorNotification(title, installPkg);
        stopRequested = true;
        stopSelf();
        failureCount = 0;
    }

    /**
     * Rebuilds the notification on each call under id 123, replacing whatever was shown. pattern
     * needs one %s for appName. Example: max 5 and progress 3 fill the bar to 2 of 5.
     */
    private void showProgressNotification(int progress, int max, String pattern, String appName) {
        CsLogger.logVerbose("MdmInstallerService", "updating mdm installer notifications");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        String title = getString(StringIds2.installerTitle);
        String messageFormat = pattern;
        String message = String.format(messageFormat, appName);
        notificationBuilder.setContentTitle(title).setContentText(message).setSmallIcon(DrawableIds.progressIcon).setAutoCancel(false);
        notificationBuilder.setProgress(max, max - progress, false);
        // Issues the notification
        notificationManager.notify(123, notificationBuilder.build());
    }

    /**
     * Logs error code 1604 and replaces the progress notification under the same id 123. With
     * auto-cancel off it stays until onDestroy posts the finished notification over it and cancels
     * that.
     */
    private void showMdmErrorNotification(String title, String packageName) {
        CsLogger.logVerboseFormatted("MdmInstallerService", "showMdmErrorNotification: %s %s", title, packageName);
        ErrorReporter.reportError(this, "MdmInstallerService", "showing mdm installer error notification, package name - " + packageName, 1604);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        String format = getString(StringIds2.installFailedTitleFormat);
        String message = String.format(format, title);
        notificationBuilder.setContentTitle(message).setContentText(getString(StringIds2.installFailedText)).setSmallIcon(DrawableIds.errorIcon).setAutoCancel(false);
        notificationManager.notify(123, notificationBuilder.build());
    }
}
