/*
 * Hosts the admin layout and, when a child activity returns, moves on to the next registration
 * screen on result code 0 or closes itself otherwise.
 */
package com.dorbeno.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.util.CsLogger;

public class AdminWrapperActivity extends LoggingSherlockFragActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.adminWrapperLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 is the success value AdminActivity.finishWithResult sets; requestCode is not checked.
        boolean success = resultCode == 0;
        CsLogger.logVerbose("AdminWrapperActivity", "admin enabled = " + success);
        if (success) {
            RegistrationManager.startNextScreen(this);
        } else {
            finish();
        }
    }
}
