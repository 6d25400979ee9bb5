/*
 * Shows a paged intro of adapter-supplied fragments with a circle indicator linked to the pager.
 * It moves on to the next registration screen when the next button is pressed or when no intro
 * background resources exist. Both exits first store the intro_screen_shown preference as true.
 */
package com.dorbeno.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.ui.widgets.CirclePageIndicator;
import com.dorbeno.ui.widgets.IntroFragmentAdapter;
import com.dorbeno.util.CsLogger;

/**
 * shows the intro pictures and sources
 */
public class IntroActivity extends LoggingSherlockFragActivity {

	private IntroFragmentAdapter adapter;
	private ViewPager pager;
	private CirclePageIndicator pageIndicator;
	private Button nextButton;

	// *************   life cycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_intro);
		// no need for actionbar here
		getSupportActionBar().hide();

		// When the resources are missing, the flag is stored and the next screen started, but
		// execution does not stop here, so the pager, indicator and button below are still set up
		// on this activity.
		if (!IntroFragmentAdapter.hasBackgroudResources(getApplicationContext())) {
			CsLogger.logVerbose("IntroActivity", "intro resources not found, going to next screen ");
			Prefs.getPrefs().putBoolean("intro_screen_shown",true);
			RegistrationManager.startNextScreen(this);
		}

		adapter = new IntroFragmentAdapter(getSupportFragmentManager(),getApplicationContext());
		pager = (ViewPager) findViewById(ViewIds.intro_pager);
		pager.setAdapter(adapter);
		
		pageIndicator = (CirclePageIndicator) findViewById(ViewIds.indicator);
		// Runs after pager.setAdapter, so the indicator is linked to a pager that already has its
		// pages.
		pageIndicator.a(pager);
		nextButton = (Button) findViewById(ViewIds.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records that the intro was seen before navigating, which is the same flag
				// written on the missing-resources path.
				Prefs.getPrefs().putBoolean("intro_screen_shown",true);
				RegistrationManager.startNextScreen(IntroActivity.this);
			}
		});

	}




}
