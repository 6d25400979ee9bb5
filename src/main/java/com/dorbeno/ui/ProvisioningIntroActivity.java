/*
 * Shows the provisioning intro screen. As a PolicyAwareActivity, it reacts to final-policy
 * messages while resumed.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.mgmt.LayoutIds;

public class ProvisioningIntroActivity extends PolicyAwareActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_provisioning_intro);
    }

}
