/*
 * Shows a fixed fatal-error screen. On creation the activity only inflates its layout, and it adds
 * no navigation or handling of its own.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds;

public class HasFatalErrorsActivity extends LoggingSherlockFragActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_fatal_error);
    }

}
