/*
 * Runs on LockManager's Timer thread when the wake period ends and releases the manager's CPU,
 * screen and wifi locks through its package-private fields.
 */
package com.dorbeno.util;

import java.util.TimerTask;

final class LockReleaseTask extends TimerTask {
    
    private final LockManager manager;
    
    LockReleaseTask(LockManager manager) {
        this.manager = manager;
    }

    public final void run() {
        CsLogger.logDebug("LockManager", "releasing lock via timer");

        BatterytLog.logLock(false);

        manager.cpuWakeLock.release();
        manager.screenWakeLock.release();
        manager.wifiLock.release();
    }
}
