package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds2;

/**
 * Hosts SplashFragment, the scan for packages signed by others.
 */
public class SplashActivity extends LoggingSherlockFragActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activity_splash);
    }
}
