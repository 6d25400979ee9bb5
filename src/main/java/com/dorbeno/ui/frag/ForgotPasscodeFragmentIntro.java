/*
 * Collects a PIN, sends it as a ForgotPasscodePinEntered message, and while resumed listens for
 * PasscodeSaved, which closes the activity. Submit is enabled only while the field is non-empty,
 * and the keyboard's next action triggers it.
 */
package com.dorbeno.ui.frag;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dorbeno.api.ui.ForgotPasscodePinEntered;
import dorbeno.api.ui.PasscodeSaved;

import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.util.CsLogger;

public class ForgotPasscodeFragmentIntro extends LoggingFragment
{
	EditText				passcodeInput;
	Button					submitButton;
	/**
	 * Created in each onResume and stopped in each onPause, so the listener is active only while
	 * the fragment is resumed.
	 */
	private MsgRouter		ipcClient;
	ProgressDialog			progressDialog;
	TextView				errorText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(LayoutIds2.s, container, false);

		passcodeInput = (EditText) v.findViewById(ViewIds.bf);
		passcodeInput.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{
				// submitButton is assigned further down; this works because the watcher fires only
				// on edits made after onCreateView returns.
				submitButton.setEnabled(!TextUtils.isEmpty(s));
			}
		});

		passcodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean result = false;

				// IME_ACTION_NEXT is consumed even when the button is disabled, so focus does not
				// move on; other actions return false and get default handling.
				if(actionId == EditorInfo.IME_ACTION_NEXT)
				{
					// Null-checked because this listener is attached before submitButton is
					// assigned.
					if(submitButton != null && submitButton.isEnabled())
					{
						submitButton.performClick();
					}
					result = true;
				}

				return result;
			}
		});

		errorText = (TextView) v.findViewById(ViewIds.S);
		submitButton = (Button) v.findViewById(ViewIds.aa);
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides any earlier error before the new attempt is sent.
				errorText.setVisibility(View.INVISIBLE);
				ForgotPasscodePinEntered msg = new ForgotPasscodePinEntered();
				// The PIN goes out as the raw field text, never empty, because the button is
				// disabled for empty input.
				msg.pin = passcodeInput.getText().toString();
				MsgHandler.send(getActivity(), msg);
			}
		});

		passcodeInput.requestFocus();

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ipcClient = new MsgRouter(getActivity(), null);
		ipcClient.register(PasscodeSaved.class, new MsgListener()
			{

				@Override
				public void onMessage(Msg msg)
				{
					CsLogger.logVerbose("ForgotPasscodeFragment", "new password saved. starting provisioning");
					if(progressDialog != null)
					{
						progressDialog.dismiss();
					}
					// Closing the activity ends the flow once the new passcode is reported saved.
					getActivity().finish();
				}
			});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		// Relies on onResume having created ipcClient, which the lifecycle runs before onPause.
		ipcClient.stopAll();
	}
}
