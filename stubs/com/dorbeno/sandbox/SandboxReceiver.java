package com.dorbeno.sandbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Stand-in for the sandbox app's registration receiver (com.dorbeno.sandbox), which is not in this
 * tree: on dorbeno.action.REGISTER (key, spaceid, acc, host from the installer) and
 * dorbeno.intent.REG_SANDBOX (spaceid, key) it stores the credentials handed over, logs the sandbox
 * in with the key, marks itself registered (files/registered) and answers an ordered broadcast with
 * RESULT_OK.
 */
public class SandboxReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String[] names = { "spaceid", "acc", "host" };
        for (String name : names) {
            if (intent.hasExtra(name)) {
                SandboxProvider.state(context).edit().putString(name, intent.getStringExtra(name)).commit();
            }
        }
        SandboxProvider.setKey(context, intent.getStringExtra("key"));
        try {
            File files = context.createPackageContext("com.dorbeno.sandbox", 0).getFilesDir();
            new File(files, "registered").createNewFile();
        } catch (Exception e) {
        }
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
