package com.dorbeno.util;

import android.content.Context;

import dorbeno.api.ui.BackupFinishedMessage;

import com.dorbeno.ipc.MsgHandler;

final class BackupUtils$3 extends Thread {

    final String packageName;
    final Context context;

    BackupUtils$3(String threadName, String packageName, Context context) {
        super(threadName);
        this.packageName = packageName;
        this.context = context;
    }

    @Override
    public final void run() {
        // Starts as failure, so an exception from the backup still reports false.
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
