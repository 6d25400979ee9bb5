package com.dorbeno.standin;

import android.app.Application;
import android.content.IntentFilter;

import org.robolectric.Robolectric;

/**
 * Registers the backup side of a workspace loader app (stubs/com/dorbeno/standin/LoaderBackup) in
 * Robolectric for loader package dorbeno.<app>: its provider under dorbeno.backup.<app> and its
 * receivers for com.dorbeno.sandbox.CMD and RUNNING_CMD. The loader package itself is installed
 * from its apk by the test (TestApk); the stand-in works on the data folder of the current install.
 */
public final class LoaderHost {
    public static void install(Application app, String loaderPackage) {
        LoaderBackup loader = Robolectric.setupContentProvider(LoaderBackup.class,
                "dorbeno.backup." + loaderPackage.substring("dorbeno.".length()));
        IntentFilter commands = new IntentFilter("com.dorbeno.sandbox.CMD");
        commands.addAction("com.dorbeno.sandbox.RUNNING_CMD");
        app.registerReceiver(loader.receiver, commands);
    }
}
