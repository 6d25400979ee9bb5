/*
 * Shows the provisioning loader intro screen by inflating its layout on creation. It defines no
 * further behavior of its own.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds;

public class ProvLoaderIntroActivity extends LoggingSherlockFragActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_prov_intro);
    }
}
