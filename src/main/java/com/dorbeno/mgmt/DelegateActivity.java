package com.dorbeno.mgmt;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dorbeno.util.CsUtils;

import java.io.File;

/**
 * This activity decides what needs to be done and does not bind to sandbox.
 * 
 */
public class DelegateActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("delegate.ui", "onCreate");
        // Only the existence of this file is checked, never its contents. If it is present the
        // main screen opens instead of the install routing.
        final File untag = new File(CsUtils.getSandboxDataDir(this) + "/files/uninstall_flag");
        if (untag.exists()) {
            InstallerUtils.launchMain(this);
        } else {
            InstallerUtils.routeInstall(this);
        }
    }
}
