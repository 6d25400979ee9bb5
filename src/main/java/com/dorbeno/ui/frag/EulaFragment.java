/*
 * Shows the licence text with a checkbox that gates the accept button; accepting records
 * acceptance and hands control to the registration flow. The text is the policy's enterprise_eula,
 * or a bundled string when that is empty, and onComplete reloads it so a later policy update shows
 * up.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.ui.ActionCallback;

public class EulaFragment extends LoggingFragment implements ActionCallback
{
	private CheckBox	acceptCheckBox;
	/**
	 * Package-private; its enabled state tracks the checkbox.
	 */
	Button				acceptButton;
	private TextView	eulaText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(LayoutIds2.q, container, false);
		this.acceptButton = (Button) v.findViewById(ViewIds.T);
		this.acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Acceptance is recorded before the next screen is chosen.
				RegistrationManager.markEulaAccepted();
				RegistrationManager.startNextScreen(getActivity());
			}
		});

		this.acceptCheckBox = (CheckBox) v.findViewById(ViewIds.d);
		this.acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Unticking disables the button again, so a click needs the box ticked at that
				// moment.
				acceptButton.setEnabled(isChecked);
			}
		});

		this.eulaText = (TextView) v.findViewById(ViewIds.U);
		// ScrollingMovementMethod lets the TextView scroll long text within its own bounds.
		this.eulaText.setMovementMethod(new ScrollingMovementMethod());

		updateEulaText();

		return v;
	}

	private void updateEulaText()
	{
		// TextUtils.isEmpty is true for both null and "", so either one falls back to the bundled
		// string.
		if(TextUtils.isEmpty(PolicyClient.getInstance().getProperties().enterprise_eula))
		{
			this.eulaText.setText(getString(StringIds2.bq));
		}
		else
		{
			this.eulaText.setText(PolicyClient.getInstance().getProperties().enterprise_eula);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onComplete()
	{
		// Reads the policy properties again; it touches eulaText, so it needs onCreateView to have
		// run.
		updateEulaText();
	}
}
