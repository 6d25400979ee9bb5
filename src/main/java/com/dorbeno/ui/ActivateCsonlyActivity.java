/*
 * Activity whose only work is to show the activateCsonly layout; all other behavior comes from its
 * base class.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds2;

public class ActivateCsonlyActivity extends LoggingSherlockFragActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activateCsonly);
    }
}
