package com.dorbeno.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class BaseReceiver extends BroadcastReceiver implements Runnable {
    /**
     * Only senders holding this permission can reach receivers built with the two-argument
     * constructor.
     */
    static String permission = "dorbeno.permission.SANDBOX";

    protected final Intent getIntent() {
        return this.receivedIntent;
    }

    private Intent receivedIntent;
    private Context receivedContext;
    private Context registeredContext;

    public BaseReceiver(Context context, String action) {
        this(context, action, permission);
    }

    private BaseReceiver(Context context, String action, String receivePermissions) {
        this(context, createFilter(action), receivePermissions);
    }

    /**
     * registerReceiver returns the current sticky broadcast matching the filter, if any; it is
     * handed to onReceive at once, so run sees the last state before any new broadcast.
     */
    private BaseReceiver(Context context, IntentFilter intent, String receivePermissions) {
        this.registeredContext = context;
        Intent receivedIntent = this.registeredContext.registerReceiver(this, intent, receivePermissions, null);

        if (receivedIntent != null) {
            onReceive(context, receivedIntent);
        }
    }

    private static IntentFilter createFilter(String action) {
        IntentFilter intent = new IntentFilter(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    public final void unregister() {
        this.registeredContext.unregisterReceiver(this);
    }

    /**
     * The intent and context are set only while run executes; getIntent returns null outside it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.receivedIntent = intent;
        this.receivedContext = context;
        run();

        this.receivedIntent = null;
        this.receivedContext = null;
    }

    public abstract void run();
}
