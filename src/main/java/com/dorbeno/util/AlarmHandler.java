package com.dorbeno.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receiver that registers itself for the given action, so each broadcast of the repeating alarm
 * comes back here and runs onAlarm.
 */
public abstract class AlarmHandler extends BroadcastReceiver {

    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;

    public AlarmHandler(Context context, String action) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action);

        context.registerReceiver(this, new IntentFilter(action));

        // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent per action, so calling
        // schedule again replaces the earlier alarm rather than adding one.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        CsLogger.logDebug("alarm", "pendingintent = " + pendingIntent
                + " action=" + action, new Object[0]);
    }

    public final void schedule() {
        // first trigger time lies in the past, so it fires at once and then every five minutes
        alarmManager.setRepeating(AlarmManager.RTC, 60L, 300000L, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onAlarm();
    }

    protected abstract void onAlarm();
}
