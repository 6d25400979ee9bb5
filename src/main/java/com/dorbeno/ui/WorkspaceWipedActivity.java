/*
 * Creation runs the base activity's setup, then shows activity_workspace_wiped as its content; no
 * other callback is overridden.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds2;

/**
 * Hosts WorkspaceWipeFragment (action dorbeno.action.WORKSPACE_WIPED).
 */
public class WorkspaceWipedActivity extends LoggingSherlockFragActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activity_workspace_wiped);
    }
}
