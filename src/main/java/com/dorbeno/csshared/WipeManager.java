/*
 * Holds one process-wide instance with preferences named wipe_pref, plus a static way to show the
 * workspace-wiped screen. getInstance builds the instance on its first call using that call's
 * context and ignores contexts passed later.
 */
package com.dorbeno.csshared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class WipeManager {

    private static WipeManager instance = null;
    private Context appContext;
    SharedPreferences prefs;

    private WipeManager() {
    }

    private WipeManager(Context context) {
        this.appContext = context;

        // Mode 0 is Context.MODE_PRIVATE. The preferences come from the application context, while
        // appContext keeps the context as it was passed.
        this.prefs = this.appContext.getApplicationContext().getSharedPreferences("wipe_pref", 0);
    }

    public static WipeManager getInstance(Context context) {
        // The check and assignment are not synchronized, and the first context given is kept for
        // the life of the instance.
        if (instance == null) instance = new WipeManager(context);
        return instance;
    }

    public static void showWipedNotice(Activity targetActivity) {
        Intent wipeAlertActivityIntent = new Intent("dorbeno.action.WORKSPACE_WIPED");
        wipeAlertActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetActivity.startActivity(wipeAlertActivityIntent);
    }
}
