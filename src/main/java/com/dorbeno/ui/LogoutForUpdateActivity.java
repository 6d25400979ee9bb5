/*
 * Displays the logout-for-update screen by inflating its layout. The onResume override only
 * delegates to the base class and adds no behavior.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds;

public class LogoutForUpdateActivity extends LoggingSherlockFragActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_logout_for_update);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
