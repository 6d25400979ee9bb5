/*
 * Decides, for each install command it is given, whether the app must be backed up, uninstalled,
 * waited on or restored first, and records the answer by rewriting the command's op, type and wait
 * fields. handleInstallCommand first looks for a csapp archive whose signature check fails but
 * whose first signature matches the trusted certificate. Next, needsUninstall decides whether the
 * installed package has to go; if so, the method drives a backup through BackupUtils. Otherwise it
 * restores the last recorded backup. The retry count kept in Prefs is shared by the backup and
 * restore paths, and each path clears it when it gives up or finishes. A Handler posts
 * restoreRunnable to force a restart of a restore that did not begin.
 */
package com.dorbeno.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import dorbeno.api.samsung.mdm.TrustedCertificates;
import dorbeno.api.ui.BackupFinishedMessage;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.policy.InstallCommand;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.BackupUtils;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.InstallCheckResult;
import com.dorbeno.util.PackageInstallUtils;

import java.io.File;
import java.util.Date;

public class BackupService extends Service {
    /**
     * Log tag, also read by ServiceBinder so binder calls log under the same name.
     */
    static String TAG = "BackupService";
    /**
     * Returned by every onBind call, so bound clients reach this same service instance through
     * ServiceBinder.getService.
     */
    private ServiceBinder binder = new ServiceBinder(this);
    /**
     * Stays null until the first delayed restore restart is scheduled, which is why it is checked
     * before callbacks are removed.
     */
    private Handler handler;
    // Restarts a restore that did not start on its own
    private Runnable restoreRunnable = new Runnable() {
        @Override
        public final void run() {
            BackupService service = BackupService.this;
            // Nothing is restarted when no restore package is recorded or its name is empty.
            String restorePackage = BackupUtils.getRestorePackageName();
            if (restorePackage != null && !restorePackage.equals("")) {
                CsLogger.logDebug(BackupService.TAG, "force restart of restoring package " + restorePackage, new Object[0]);
                BackupUtils.forceRestartRestoreAppAsync(service, restorePackage);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        CsLogger.logDebug(TAG, "onBind", new Object[0]);
        return this.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CsLogger.logDebug(TAG, "onStartCommand", new Object[0]);
        // No work is taken from the start intent; starting only keeps the service running so it
        // can be bound and called.
        return super.onStartCommand(intent, flags, startId);
    }

    public static void startService(Context context) {
        CsLogger.logDebug(TAG, "startService", new Object[0]);
        context.startService(new Intent(context, BackupService.class));
    }

    /**
     * Works by mutating installCommand in place rather than returning a result, so callers must
     * read op, type and wait afterwards. When no branch applies, the command is left as it came.
     */
    public final void handleInstallCommand(InstallCommand installCommand) {
        boolean needsUninstallInstall = false;
        CsLogger.logVerbose(TAG, "handleUninstallInstall");
        if (installCommand.installPkg != null) {
            String installPkg = installCommand.installPkg;
            String url = installCommand.url;
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("file://")) {
                    url = url.replace("file://", "");
                }
                File file = new File(url);
                // A csapp archive failing the signature check but signed with the trusted certificate is reinstalled
                if (installPkg.startsWith("csapp.") && file.exists() && PackageInstallUtils.getInstance().checkPackageBeforeInstall(this, url) == InstallCheckResult.BadSignature) {
                    // Only the first signature of the archive is compared with the trusted
                    // certificate entry.
                    PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(url, 64);
                    if (packageInfo.signatures != null && packageInfo.signatures.length > 0 && packageInfo.signatures[0].toCharsString().equals(TrustedCertificates.certificates[1])) {
                        needsUninstallInstall = true;
                    }
                }
            }
            if (needsUninstallInstall) {
                CsLogger.logVerbose(TAG, "csappNeedsUninstallInstall");
                // The command becomes a plain uninstall and returns at once, skipping all backup
                // and restore handling below.
                installCommand.op = InstallCommand.InstallOp.UNINSTALL;
                installCommand.type = InstallCommand.CommandType.UNINSTALL;
                return;
            }
        }
        if (needsUninstall(installCommand.installPkg, installCommand.url)) {
            CsLogger.logDebug(TAG, "need uninstall/install of package " + installCommand.installPkg, new Object[0]);
            // The backup is abandoned after more than three counted tries, or when skipBackup
            // rejects the archive. In either case the count is cleared and the app is uninstalled
            // without waiting. For example, a count of 4 takes this branch, while a count of 3
            // still tries a backup.
            if (Prefs.getBackupRestoreRetryCount() > 3 || skipBackup(installCommand)) {
                CsLogger.logDebug(TAG, "failed to backup package " + installCommand.installPkg + " - uninstalling without backup", new Object[0]);
                Prefs.setBackupRestoreRetryCount(0);
                installCommand.op = InstallCommand.InstallOp.UNINSTALL;
                installCommand.wait = false;
            } else if (BackupUtils.backupAppAsync(getApplicationContext(), CsUtils.stripDorbenoPrefix(installCommand.installPkg))) {
                // A backup time under ten seconds old puts the command in WAIT and sends
                // BackupFinishedMessage. An older time lets the uninstall go ahead now:
                // lastBackupTime 4000 ms ago gives WAIT, while 12000 ms ago gives UNINSTALL with
                // the count reset.
                if (new Date().getTime() - BackupUtils.lastBackupTime < 10000) {
                    CsLogger.logDebug(TAG, "waiting 10 seconds before uninstall of package " + installCommand.installPkg, new Object[0]);
                    installCommand.op = InstallCommand.InstallOp.WAIT;
                    installCommand.wait = true;
                    final Context applicationContext = getApplicationContext();
                    final String pkg = installCommand.installPkg;
                    // The message is sent from a new thread, so handleInstallCommand returns the
                    // WAIT command without waiting for the send.
                    final Thread finishedNotifier = new Thread() {
                        @Override
                        public final void run() {
                            MsgHandler.send(applicationContext, new BackupFinishedMessage(true, pkg));
                        }
                    };
                    finishedNotifier.start();
                } else {
                    CsLogger.logVerbose(TAG, "finished backup");
                    Prefs.setBackupRestoreRetryCount(0);
                    installCommand.op = InstallCommand.InstallOp.UNINSTALL;
                    installCommand.wait = false;
                }
            } else {
                // A false result from backupAppAsync keeps the command in WAIT, so the uninstall
                // does not run yet.
                CsLogger.logVerbose(TAG, "waiting for backup to finish");
                installCommand.op = InstallCommand.InstallOp.WAIT;
                installCommand.wait = true;
            }
            CsLogger.logDebug(TAG, "install of package " + installCommand.installPkg + " became " + installCommand.op, new Object[0]);
            return;
        }
        // This step is reached only when no uninstall is needed. A backup recorded earlier is
        // restored before anything else, unless a restore is already in progress.
        String lastBackup = BackupUtils.getLastBackup(this);
        if (lastBackup != null && !BackupUtils.isRestoreInProgress()) {
            // Fewer than three counted tries allow another restore attempt. Otherwise the backup
            // record is deleted and the count cleared, and the command passes through unchanged.
            if (Prefs.getBackupRestoreRetryCount() < 3) {
                CsLogger.logVerbose(TAG, "waiting for restore to finish");
                String restorePackage = CsUtils.addDorbenoPrefix(lastBackup);
                CsLogger.logDebug(TAG, "startRestore package - " + restorePackage, new Object[0]);
                // restoreAppAsync gets the prefixed name minus its first eight characters. If it
                // returns false, any pending restart on the old handler is cancelled and one new
                // restart is posted 120000 ms (two minutes) later, so at most one restoreRunnable
                // is queued.
                if (!BackupUtils.restoreAppAsync(getApplicationContext(), restorePackage.substring(8))) {
                    if (this.handler != null) {
                        this.handler.removeCallbacks(this.restoreRunnable);
                    }
                    // new Handler() binds to the calling thread's Looper, so this line needs a
                    // thread that has one.
                    this.handler = new Handler();
                    this.handler.postDelayed(this.restoreRunnable, 120000);
                }
                installCommand.op = InstallCommand.InstallOp.WAIT;
                installCommand.wait = true;
                return;
            }
            CsLogger.logVerbose(TAG, "restore failed");
            Prefs.setBackupRestoreRetryCount(0);
            BackupUtils.deleteLastBackup(this);
        }
    }

    /**
     * Returns true when the installed package must be removed before the archive at url is
     * installed: its app state is NeedsUninstallInstall, the installed versionCode is higher, or
     * sharedUserId differs. A null url, a name matchesDorbenoPrefix rejects, a package that is not
     * installed, an unreadable archive or any exception all give false.
     */
    private boolean needsUninstall(String packageName, String url) {
        CsLogger.logVerbose(TAG, "check need uninstall pkg = " + packageName + " file =  " + url);
        if (url == null || !CsUtils.matchesDorbenoPrefix(packageName)) {
            return false;
        }
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            CSAAppManager.getInstance();
            // App state is looked up by the stripped name, while the package manager uses the full
            // one.
            if (CSAAppManager.getAppInfo(CsUtils.stripDorbenoPrefix(packageName)).state == AppState.NeedsUninstallInstall) {
                return true;
            }
            // The scheme is matched case-insensitively and its seven characters dropped.
            if (url.toLowerCase().startsWith("file://")) {
                url = url.substring(7);
            }
            PackageInfo archiveInfo = PackageInstallUtils.getArchiveInfo(getApplicationContext(), url);
            if (archiveInfo == null) {
                return false;
            }
            // A lower archive version, e.g. installed 12 against archive 10, counts as needing
            // uninstall.
            if (packageInfo.versionCode > archiveInfo.versionCode) {
                return true;
            }
            String archiveSharedUserId = archiveInfo.sharedUserId;
            String installedSharedUserId = packageInfo.sharedUserId;
            // The ids count as changed when exactly one is null or when both are set and differ;
            // two nulls count as unchanged. For example, installed null against archive a.b gives
            // true.
            if (installedSharedUserId != null && !installedSharedUserId.equals(archiveSharedUserId)
                    || archiveSharedUserId != null && !archiveSharedUserId.equals(installedSharedUserId)) {
                CsLogger.logInfo(TAG, String.format("sharedUserId of package %s changed from %s to %s", new Object[]{packageName, installedSharedUserId, archiveSharedUserId}));
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e2) {
            CsLogger.logErrorPlain(TAG, "exception = " + e2.getMessage());
            return false;
        }
    }

    /**
     * Returns true, skipping the backup, when the archive cannot be read or the installed
     * versionCode is higher than the archive's. A package that is not installed gives false.
     */
    private boolean skipBackup(InstallCommand installCommand) {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(installCommand.installPkg, 0);
            String url = installCommand.url;
            if (url.toLowerCase().startsWith("file://")) {
                url = url.substring(7);
            }
            PackageInfo archiveInfo = PackageInstallUtils.getArchiveInfo(getApplicationContext(), url);
            return archiveInfo == null ? true : packageInfo.versionCode > archiveInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CsLogger.logErrorWithThrowable(TAG, "skipBackup failed", e);
            return false;
        }
    }
}
