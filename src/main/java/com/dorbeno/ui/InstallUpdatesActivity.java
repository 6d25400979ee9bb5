/*
 * Displays the install-updates screen by inflating its layout in onCreate. It overrides nothing
 * else, so every other behavior is inherited from the logging base activity.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds;

public class InstallUpdatesActivity extends LoggingSherlockFragActivity {

	private String tag = "InstallUpdatesActivity";

	// **************** life cycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_install_updates);
	}

}
