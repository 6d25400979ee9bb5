/*
 * Backs up and restores a sandboxed package by streaming a tar file through that package's backup
 * content provider. Each run sends ordered broadcasts to the package and inserts an "upgrading"
 * marker into the sandbox provider. It then copies the data and checks a result row, and reverses
 * the preparation in a finally block. backupAppAsync and restoreAppAsync each start one daemon
 * thread, guarded by the backupInProgress and restoreInProgress flags; those threads clear the
 * flags and post a finished message through MsgHandler. LAST_BACKUP in Prefs names the latest
 * successful backup until a restore succeeds or deleteLastBackup removes it.
 */
package com.dorbeno.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.dorbeno.csshared.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import dorbeno.api.ui.BackupFinishedMessage;
import com.dorbeno.ipc.MsgHandler;
import dorbeno.api.ui.RestoreFinishedMessage;

/**
 * Drives backup and restore of a sandboxed "dorbeno." package through that package's backup
 * content provider. At most one backup thread and one restore thread run at a time.
 */
public final class BackupUtils {
    /**
     * Set by restoreAppAsync and cleared through finishRestore by RestoreThread; a restore thread
     * that finds itself interrupted at the end leaves it true.
     */
    static boolean restoreInProgress = false;
    private static final Object lock = new Object();
    /**
     * Set by backupAppAsync under lock and cleared through releaseAESMLock by BackupThread.
     */
    static boolean backupInProgress = false;
    /**
     * Wall-clock milliseconds at the end of the latest toggleBackupProvider call, whether it
     * enabled or disabled the provider.
     */
    public static long lastBackupTime = 0;
    /**
     * Package of the restore most recently started by restoreAppAsync; it is not reset when that
     * restore ends.
     */
    private static String restorePackageName;
    /**
     * Kept so forceRestartRestoreAppAsync can check whether a restore is still alive and interrupt
     * it.
     */
    private static Thread restoreThread;
    private static Thread backupThread;

    /**
     * Prepares the package in a fixed order: enable its backup provider, insert the upgrading
     * marker, then send the exit command. Each broadcast step blocks until delivery completes, so
     * the provider is enabled before the marker and the exit command go out. The backup flag is
     * only logged.
     */
    private static void setPackageUpgrading(Context context, String packageName, boolean backup) {
        CsLogger.logDebug("BackupUtils", "setPackageUpgrading packageName - " + packageName + " backup - " + backup);
        toggleBackupProvider(context, packageName, true);
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("packageName", packageName);
        cr.insert(Uri.parse("content://com.dorbeno.sandbox/upgrading"), values);
        sendExitCommand(context, packageName);
    }

    /**
     * Mirror of setPackageUpgrading, run from the finally blocks of backupApp and restoreApp. It
     * disables the provider, inserts the notupgrading marker and sends exit again, so the package
     * leaves the upgrading state even when the copy fails.
     */
    private static void removePackageUpgrading(Context context, String packageName, boolean backup) {
        CsLogger.logDebug("BackupUtils", "removePackageUpgrading packageName - " + packageName + " backup - " + backup);
        toggleBackupProvider(context, packageName, false);
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("packageName", packageName);
        cr.insert(Uri.parse("content://com.dorbeno.sandbox/notupgrading"), values);
        sendExitCommand(context, packageName);
    }

    /**
     * Sends an ordered "exit" broadcast limited to the package and blocks until the final result
     * receiver runs. With a null scheduler that receiver runs on the main thread, so this wait can
     * only finish when called from another thread.
     */
    private static void sendExitCommand(Context ctx, String packageName) {
        final Object lock = new Object();
        final AtomicBoolean istoreKicked = new AtomicBoolean(false);
        Intent i = new Intent("com.dorbeno.sandbox.RUNNING_CMD");
        i.putExtra("command", "exit");
        i.setPackage(packageName);
        ctx.sendOrderedBroadcast(i, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Setting the flag and notifying under the same monitor the waiter holds means the
                // signal cannot slip in between the waiter's check and its wait.
                synchronized (lock) {
                    istoreKicked.set(true);
                    lock.notifyAll();
                }
            }
        }, null, 0, null, null);
        synchronized (lock) {
            try {
                while (!istoreKicked.get()) {
                    lock.wait(10);
                }
            } catch (InterruptedException e) {
                // Interruption surfaces as an unchecked exception to whoever called
                // setPackageUpgrading or removePackageUpgrading.
                CsLogger.logErrorWithThrowable("BackupUtils", "interrupted during wait for lock before backup", e);
                throw new RuntimeException("interrupted during wait for lock before backup", e);
            }
        }
    }

    /**
     * Enables or disables the package's backup provider with an ordered broadcast to an explicit
     * component, and blocks for the result receiver the same way sendExitCommand does.
     */
    private static void toggleBackupProvider(Context context, String packageName, boolean addRemove) {
        CsLogger.logDebug("BackupUtils", "toggleBackupProvider pkg - " + packageName + " enabled - " + addRemove);

        final Object lock = new Object();
        final AtomicBoolean istoreKicked = new AtomicBoolean(false);
        Intent i = new Intent("com.dorbeno.sandbox.CMD");
        i.putExtra("command", addRemove ? "enable-backup" : "disable-backup");
        // Drops the first 8 characters, which is the length of "dorbeno.". For example,
        // "dorbeno.foo" targets class "dorbeno.cmd.foo". A name shorter than 8 characters throws.
        i.setClassName(packageName, "dorbeno.cmd." + packageName.substring("dorbeno.".length()));
        context.sendOrderedBroadcast(i, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                CsLogger.logDebug("BackupUtils", "onReceive reached", new Object[0]);
                synchronized (lock) {
                    istoreKicked.set(true);
                    lock.notifyAll();
                }
            }
        }, null, 0, null, null);
        synchronized (lock) {
            try {
                while (!istoreKicked.get()) {
                    lock.wait(10);
                }
            } catch (InterruptedException e) {
                CsLogger.logErrorWithThrowable("BackupUtils", "interrupted during wait for lock before backup", e);
                throw new RuntimeException("interrupted during wait for lock before backup", e);
            }
        }
        // The timestamp marks the end of this broadcast, not the end of a backup.
        lastBackupTime = new Date().getTime();
    }

    public static boolean isRestoreInProgress() {
        return restoreInProgress;
    }

    public static String getRestorePackageName() {
        return restorePackageName;
    }

    /**
     * Returns the stored app name only when its backup tar still exists and the
     * "dorbeno."-prefixed package is installed, otherwise null. Example: LAST_BACKUP "foo" with
     * the tar present but no package "dorbeno.foo" gives null. The pref itself is left untouched.
     */
    public static String getLastBackup(Context context) {
        String lastBackup = Prefs.getPrefs().getString("LAST_BACKUP", (String) null);
        if (lastBackup != null && new File(getBackupFilePath(context, lastBackup)).exists()) {
            try {
                context.getPackageManager().getPackageInfo(CsUtils.addDorbenoPrefix(lastBackup), 0);
            } catch (PackageManager.NameNotFoundException e) {
                lastBackup = null;
            }
        } else {
            lastBackup = null;
        }
        return lastBackup;
    }

    /**
     * Returns true only when the package's backup tar already exists and no backup is running, in
     * which case nothing starts. It returns false when it starts a thread or one is already
     * running. Each start increments the shared backup/restore retry count in Prefs.
     */
    public static synchronized boolean backupAppAsync(final Context context, final String packageName) {
        boolean z = true;
        CsLogger.logDebug("BackupUtils", "backupAppAsync packageName - " + packageName);
        if (!new File(getBackupFilePath(context, packageName)).exists() || backupInProgress) {
            // backupInProgress is checked again under lock before a thread starts.
            synchronized (lock) {
                if (!backupInProgress) {
                    Prefs.setBackupRestoreRetryCount(Prefs.getBackupRestoreRetryCount() + 1);
                    backupInProgress = true;
                    // The thread clears backupInProgress through releaseAESMLock on success and on
                    // failure, so a later call can start again, and sends BackupFinishedMessage.
                    backupThread = new BackupThread("backupAppAsync", packageName, context);
                    backupThread.setDaemon(true);
                    backupThread.start();
                }
                z = false;
            }
        }
        return z;
    }

    /**
     * Same contract as backupAppAsync with the file test inverted, since a restore needs an
     * existing tar. Returns true only when no tar exists and no restore is running. It returns
     * false when it starts a thread or one is running. restorePackageName is set before the thread
     * starts.
     */
    public static synchronized boolean restoreAppAsync(final Context context, final String packageName) {
        boolean z = true;
        CsLogger.logDebug("BackupUtils", "restoreAppAsync packageName - " + packageName);
        if (new File(getBackupFilePath(context, packageName)).exists() || restoreInProgress) {
            if (!restoreInProgress) {
                Prefs.setBackupRestoreRetryCount(Prefs.getBackupRestoreRetryCount() + 1);
                restoreInProgress = true;
                restorePackageName = packageName;
                // The thread clears restoreInProgress through finishRestore and sends
                // RestoreFinishedMessage.
                restoreThread = new RestoreThread("restoreAppAsync", packageName, context);
                restoreThread.setDaemon(true);
                restoreThread.start();
            }
            z = false;
        }
        return z;
    }

    /**
     * Acts only when no live restore thread exists. Otherwise it returns false at once. A finished
     * thread object is interrupted under its own monitor, the same monitor RestoreThread holds
     * while completing, and then restoreAppAsync decides. That call starts nothing while
     * restoreInProgress is still true.
     */
    public static boolean forceRestartRestoreAppAsync(Context context, String packageName) {
        boolean ret = false;
        CsLogger.logDebug("BackupUtils", "forceRestartRestoreAppAsync packageName=" + packageName);
        if (restoreThread == null || !restoreThread.isAlive()) {
            if (restoreThread != null) {
                synchronized (restoreThread) {
                    restoreThread.interrupt();
                }
            }
            CsLogger.logInfo("BackupUtils", "forcing restart of restore of app - " + packageName);
            ret = restoreAppAsync(context, packageName);
        }
        return ret;
    }

    /**
     * Example: a files dir of "/x/files" and package "foo" give "/x/files/dorbeno.foo_bck.tar".
     * Throws when the context has no files dir.
     */
    static String getBackupFilePath(Context context, String packageName) {
        File dir = context.getFilesDir();
        if (dir == null) {
            CsLogger.logInfo("BackupUtils", "Files dir doesn't exist");
            throw new RuntimeException("Files dir doesn't exist");
        }
        // Creates the files dir if absent; the result of mkdirs is not checked.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/dorbeno." + packageName + "_bck.tar";
    }

    /**
     * Must run off the main thread. appName carries no "dorbeno." prefix; the provider authority
     * is "dorbeno.backup." plus appName. Data is copied into fileName plus ".tmp" and renamed to
     * fileName only after the backupResult row reports "success". So the final file, which
     * backupAppAsync tests for, appears only for a confirmed backup. Any throwable inside the try
     * gives false, but setPackageUpgrading runs before the try and can throw out.
     */
    public static boolean backupApp(Context context, String appName, String fileName) {
        ensureNotMainThread();
        String packageName = "dorbeno." + appName;
        setPackageUpgrading(context, packageName, true);
        CsLogger.logInfo("BackupUtils", "starting backup of package " + appName);
        ContentResolver resolver = context.getContentResolver();
        try {
            ParcelFileDescriptor fd;
            FileInputStream fin;
            Cursor cursor;
            fd = resolver.openFileDescriptor(Uri.parse("content://dorbeno.backup." + appName + "/backup"), "r");
            if (fd == null) {
                throw new FileNotFoundException();
            }
            System.out.println(fd.getStatSize());
            fin = new FileInputStream(fd.getFileDescriptor());
            File backupFile = new File(fileName + ".tmp");
            // Drops a temp file left by an earlier run so the copy starts from an empty file.
            if (backupFile.exists()) {
                backupFile.delete();
            }
            backupFile.createNewFile();
            OutputStream fos = new FileOutputStream(backupFile);
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int size = fin.read(buffer);
                    // read returns -1 at end of stream and cannot return 0 for this non-empty
                    // buffer, so the loop ends only at end of stream.
                    if (size <= 0) {
                        break;
                    }
                    fos.write(buffer, 0, size);
                }
            } finally {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException throwable) {
                    CsLogger.logErrorWithThrowable("BackupUtils", "failed closing backup file", throwable);
                }
                try {
                    fin.close();
                } catch (IOException ex) {
                    CsLogger.logErrorWithThrowable("BackupUtils", "failed closing input stream", ex);
                }
                try {
                    fd.close();
                } catch (IOException ex) {
                    CsLogger.logErrorWithThrowable("BackupUtils", "failed closing input stream", ex);
                }
            }
            Thread.sleep(100);
            Uri backupResultUri = Uri.parse("content://dorbeno.backup." + appName + "/backupResult");
            cursor = null;
            try {
                cursor = resolver.query(backupResultUri, null, null, null, null);
                // Only the first row's "success" column is checked. Any value other than the
                // string "success", including null, throws and skips the rename below.
                cursor.moveToFirst();
                if (!"success".equals(cursor.getString(cursor.getColumnIndexOrThrow("success")))) {
                    throw new RuntimeException("backup of app did not succeed");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            CsLogger.logInfo("BackupUtils", "successfully backed up package " + appName);
            backupFile.renameTo(new File(fileName));
            // Stored without the "dorbeno." prefix; getLastBackup adds it back.
            Prefs.getPrefs().putString("LAST_BACKUP", appName);
            return true;
        } catch (FileNotFoundException e) {
            CsLogger.logErrorWithThrowable("BackupUtils", "error trying to backup package " + appName, e);
            return false;
        } catch (Throwable e) {
            CsLogger.logErrorWithThrowable("BackupUtils", "error trying to backup package " + appName, e);
            return false;
        } finally {
            CsLogger.logDebug("BackupUtils", "finally reached");
            // Runs after either return above, so the package leaves the upgrading state on success
            // and failure alike; an exception thrown here replaces the return value.
            removePackageUpgrading(context, packageName, true);
        }
    }

    /**
     * Same sequence as backupApp in the other direction. It streams the tar at fileName into the
     * provider's "restore" descriptor opened for writing, then requires the restoreResult row to
     * read "success". On success LAST_BACKUP is removed, so getLastBackup returns null afterwards;
     * RestoreThread deletes the tar. Failures inside the try return false.
     */
    public static boolean restoreApp(Context context, String appName, String fileName) {
        ensureNotMainThread();
        String packageName = "dorbeno." + appName;
        setPackageUpgrading(context, packageName, false);
        CsLogger.logInfo("BackupUtils", "starting restore of packageName - " + appName);
        Uri restoreUri = Uri.parse("content://dorbeno.backup." + appName + "/restore");
        ContentResolver resolver = context.getContentResolver();
        try {
            ParcelFileDescriptor fd = resolver.openFileDescriptor(restoreUri, "w");
            FileInputStream inputStream = new FileInputStream(new File(fileName));
            FileOutputStream fos = new FileOutputStream(fd.getFileDescriptor());
            try {
                CsUtils.copyStream(inputStream, fos, false);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException throwable) {
                    CsLogger.logErrorWithThrowable("BackupUtils", "failed closing backup file", throwable);
                }
                try {
                    fd.close();
                } catch (IOException ex) {
                    CsLogger.logErrorWithThrowable("BackupUtils", "failed closing backup file", ex);
                }
                try {
                    fos.close();
                } catch (IOException ex) {
                    CsLogger.logErrorWithThrowable("BackupUtils", "failed closing backup file", ex);
                }
            }
            Thread.sleep(100);
            Uri backupResultUri = Uri.parse("content://dorbeno.backup." + appName + "/restoreResult");
            Cursor cursor = null;
            try {
                cursor = resolver.query(backupResultUri, null, null, null, null);
                cursor.moveToFirst();
                if (!"success".equals(cursor.getString(cursor.getColumnIndexOrThrow("success")))) {
                    throw new RuntimeException("restore of app did not succeed");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            CsLogger.logInfo("BackupUtils", "Successfully restored package " + appName);
            Prefs.getPrefs().remove("LAST_BACKUP");
            return true;
        } catch (FileNotFoundException e) {
        	CsLogger.logErrorWithThrowable("BackupUtils", "error trying to restore package " + appName, e);
            return false;
        } catch (IOException e) {
            CsLogger.logErrorWithThrowable("BackupUtils", "error trying to restore package " + appName, e);
            return false;
        } catch (Throwable e) {
            CsLogger.logErrorWithThrowable("BackupUtils", "error trying to restore package " + appName, e);
            return false;
        } finally {
            removePackageUpgrading(context, packageName, false);
        }
    }

    /**
     * Called from BackupThread's finally block, so a later backupAppAsync can start a new thread.
     */
    static void releaseAESMLock() {
        backupInProgress = false;
    }

    static void finishRestore() {
        restoreInProgress = false;
    }

    /**
     * Removes LAST_BACKUP and deletes its tar. With no stored value the path is built from null,
     * e.g. ".../dorbeno.null_bck.tar", and File.delete just returns false when that file is
     * absent.
     */
    public static void deleteLastBackup(Context context) {
        String lastBackup = Prefs.getPrefs().getString("LAST_BACKUP", (String) null);
        Prefs.getPrefs().remove("LAST_BACKUP");
        new File(getBackupFilePath(context, lastBackup)).delete();
    }

    /**
     * backupApp and restoreApp block on ordered-broadcast result receivers that are delivered on
     * the main thread, so running them there would never return.
     */
    private static void ensureNotMainThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("backup/restore cannot run on the main thread");
        }
    }

    /**
     * Runs backupApp for one package and always reports the outcome. Its finally block clears the
     * flag and sends BackupFinishedMessage even when getBackupFilePath or backupApp throws, with
     * success left false in that case.
     */
    static final class BackupThread extends Thread {

        final String packageName;
        final Context context;

        BackupThread(String threadName, String packageName, Context context) {
            super(threadName);
            this.packageName = packageName;
            this.context = context;
        }

        @Override
        public final void run() {
            BackupFinishedMessage res = new BackupFinishedMessage(false, packageName);
            try {
                CsLogger.logInfo("BackupUtils", "starting backup of app - " + packageName);
                String backupFile = BackupUtils.getBackupFilePath(context, packageName);
                if(BackupUtils.backupApp(context, packageName, backupFile)) {
                    res.success = true;
                }
            }
            finally {
                BackupUtils.releaseAESMLock();
                MsgHandler.send(context, res);
            }
        }
    }

    /**
     * Runs restoreApp and then completes only if it has not been interrupted: it deletes the tar
     * after success, clears restoreInProgress and sends RestoreFinishedMessage.
     */
    static final class RestoreThread extends Thread {
        final String packageName;
        final Context context;

        RestoreThread(String formatted, String packageName, Context context) {
            super(formatted);
            this.packageName = packageName;
            this.context = context;
        }

        @Override
        public final void run() {
            RestoreFinishedMessage res = new RestoreFinishedMessage(false, packageName);
            CsLogger.logInfo("BackupUtils", "starting restore of app - " + packageName);
            String backupFile = BackupUtils.getBackupFilePath(context, packageName);
            if(BackupUtils.restoreApp(context, packageName, backupFile)) {
                res.success = true;
            }
            Thread thisThread = Thread.currentThread();
            // forceRestartRestoreAppAsync interrupts while holding this same monitor, so either
            // all three completion steps run or, if the interrupt came first, none do.
            synchronized (thisThread) {
                if(!thisThread.isInterrupted()) {
                    if(res.success) {
                        new File(backupFile).delete();
                    }
                    BackupUtils.finishRestore();
                    MsgHandler.send(context, res);
                    CsLogger.logInfo("BackupUtils", "finishing restore of app - " + packageName);
                }
            }
        }
    }
}
