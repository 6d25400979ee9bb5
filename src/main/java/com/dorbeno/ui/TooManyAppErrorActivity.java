/*
 * Overrides only onCreate, which runs the base activity's setup and then sets
 * activity_too_many_apps as the content view.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds2;

/**
 * Shows the too-many-apps error (a ProgressLayout in state 7).
 */
public class TooManyAppErrorActivity extends LoggingSherlockFragActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activity_too_many_apps);
    }
}
