/*
 * Displays the registration screen by inflating its layout on creation. It adds no other behavior
 * beyond the base activity.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds;

public class RegistrationActivity extends LoggingSherlockFragActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_registration);
	}
}
