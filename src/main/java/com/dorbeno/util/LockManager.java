/*
 * Holds one shared set of locks that keep the device awake with its wifi up: a partial CPU wake
 * lock, a dim-screen wake lock and a wifi lock, all non-reference-counted. init must run before
 * getInstance, which returns null until then. acquire takes the CPU and wifi locks and schedules a
 * LockReleaseTask on a Timer that frees all three after CN_WAKE_FOR_MILLIS. release frees them at
 * once and cancels that task, and both methods do nothing when DebugPrefs reports stub mode.
 */
package com.dorbeno.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.Timer;

public final class LockManager {

    PowerManager.WakeLock cpuWakeLock;

    PowerManager.WakeLock screenWakeLock;

    WifiManager.WifiLock wifiLock;

    private Context appContext;

    private static LockManager instance;

    /**
     * Placeholder task that is never scheduled, so the first acquire's cancel of it returns false.
     */
    private LockReleaseTask resetTask = new LockReleaseTask(this);

    private Timer timer = new Timer();

    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes.
     */
    static final long CN_WAKE_FOR_MILLIS = 2 * 60 * 1000L;

    public static void init(Context context) {
        if (instance == null) {
            instance = new LockManager(context);
        }
    }

    public static LockManager getInstance() {
        return instance;
    }

    private LockManager(Context context) {
        appContext = context.getApplicationContext();
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cpuwakelock");
        screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "screenwakelock");
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock("wifiLock");

        // unsafe: if C1 calls release, and than C2 acquire -> the lock is unheld
        screenWakeLock.setReferenceCounted(false);
        wifiLock.setReferenceCounted(false);
        cpuWakeLock.setReferenceCounted(false);
    }

    public synchronized void acquire() {
        acquireWakeLocks();

    }

    private synchronized void acquireWakeLocks() {
        if (DebugPrefs.isStubEnabled()) {
            return;
        }
        BatterytLog.logLock(true);
        long timeout = CN_WAKE_FOR_MILLIS;
        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout must be a positive long value");
        }
        CsLogger.logDebug("LockManager", "lock acquired, screen on = false");
        cpuWakeLock.acquire();
        wifiLock.acquire();

        // A TimerTask cannot be scheduled twice, so the old one is cancelled and a new one
        // scheduled; repeated acquires push the release to two minutes after the latest call.
        CsLogger.logDebug("LockManager", "canceling previous task :" + resetTask.cancel());
        resetTask = new LockReleaseTask(this);
        timer.schedule(resetTask, CN_WAKE_FOR_MILLIS);
    }

    /**
     * Releases the wake locks and the wifi lock and cancels the pending
     * timer that would release them after CN_WAKE_FOR_MILLIS.
     */

    public synchronized void release() {
        if (DebugPrefs.isStubEnabled()) {
            return;
        }

        BatterytLog.logLock(false);
        if (wifiLock.isHeld()) {
            CsLogger.logDebug("LockManager", "releasing lock manualy");
        } else {
            CsLogger.logDebug("LockManager", "trying to release a released lock");
        }
        // Because the locks are non-reference-counted, one release frees each lock however many
        // acquires came before it.
        wifiLock.release();
        cpuWakeLock.release();
        screenWakeLock.release();

        resetTask.cancel();
    }
}
