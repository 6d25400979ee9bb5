package com.dorbeno.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

final class BackupUtils$2 extends BroadcastReceiver {
    final Object lock;
    final AtomicBoolean received;
    
    BackupUtils$2(Object object, AtomicBoolean atomicBoolean) {
        lock = object;
        received = atomicBoolean;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        CsLogger.logDebug("BackupUtils", "onReceive reached", new Object[0]);
        // Same handshake as the other receiver. The flag must be set before notifyAll and under
        // the lock, or a waiter could sleep through the broadcast.
        synchronized (lock) {
            received.set(true);
            lock.notifyAll();
        }
    }
}
