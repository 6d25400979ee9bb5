/*
 * Binder that hands a client bound to BackupService the running service instance, logging each
 * request under BackupService's tag.
 */
package com.dorbeno.service;

import android.os.Binder;

import com.dorbeno.util.CsLogger;

public final class ServiceBinder extends Binder {
    final BackupService service;

    public ServiceBinder(BackupService backupService) {
        this.service = backupService;
    }

    public final BackupService getService() {
        CsLogger.logDebug(BackupService.TAG, "getService", new Object[0]);
        return this.service;
    }
}
