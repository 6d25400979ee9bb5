package com.dorbeno.util;

import android.content.Context;

import dorbeno.api.ui.RestoreFinishedMessage;

import com.dorbeno.ipc.MsgHandler;

import java.io.File;

final class BackupUtils$4 extends Thread {
    final String packageName;
    final Context context;
    
    BackupUtils$4(String formatted, String packageName, Context context) {
        super(formatted);
        this.packageName = packageName;
        this.context = context;
    }

    @Override
    public final void run() {
        // Starts as failure. Only a true result from restoreApp marks success.
        RestoreFinishedMessage res = new RestoreFinishedMessage(false, packageName);
        CsLogger.logInfo("BackupUtils", "starting restore of app - " + packageName);
        String backupFile = BackupUtils.getBackupFilePath(context, packageName);
        if(BackupUtils.restoreApp(context, packageName, backupFile)) {
            res.success = true;
        }
        Thread thisThread = Thread.currentThread();
        // The interrupt check runs under this thread's own monitor. A caller that interrupts while
        // holding that monitor either acts before this block or after it finishes. An interrupted
        // restore deletes nothing, skips finishRestore and sends no message.
        synchronized (thisThread) {
            if(!thisThread.isInterrupted()) {
                // The backup file is deleted only after a successful restore; a failed restore
                // keeps it.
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
