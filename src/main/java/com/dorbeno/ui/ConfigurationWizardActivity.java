/*
 * Shows the configuration wizard layout and tells the shared sandbox service client when this
 * screen gains and loses the foreground.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.IDorbenoApp;
import com.dorbeno.mgmt.LayoutIds2;

public class ConfigurationWizardActivity extends LoggingSherlockFragActivity {
    private SandboxServiceClient service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.configurationWizardLayout);
        // The cast fails unless the application object implements the interface named here.
        this.service = ((IDorbenoApp) getApplication()).getService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.service.refocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.service.focus();
    }
}
