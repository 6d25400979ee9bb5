package com.dorbeno.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

final class BackupUtils$1 extends BroadcastReceiver {
    final Object lock;
    final AtomicBoolean received;
    
    BackupUtils$1(Object object, AtomicBoolean atomicBoolean) {
        lock = object;
        received = atomicBoolean;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The flag is set before notifyAll under the same lock. A waiter that rechecks it after
        // waking cannot miss the event, even when the broadcast arrives before it starts waiting.
        synchronized (lock) {
            received.set(true);
            lock.notifyAll();
        }
    }
}
