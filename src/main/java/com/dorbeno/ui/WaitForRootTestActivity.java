/*
 * Overrides only onCreate: base setup first, then activity_wait_for_root_test becomes the content
 * view.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds2;

/**
 * Hosts WaitForRootTestFragment.
 */
public class WaitForRootTestActivity extends LoggingSherlockFragActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activity_wait_for_root_test);
    }
}
