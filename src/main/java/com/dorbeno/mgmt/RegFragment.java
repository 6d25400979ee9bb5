/*
 * Drives the registration screen. The button handler validates the registration code and email,
 * starts LegacyRegistrationManager with the fragment's handler, and shows a progress dialog.
 * Progress and error reports arrive as router messages, and all of them go through showUiUpdate,
 * which updates the dialog or the error text and restarts a 60-second timeout task. onCreateView
 * also disables registration on unsupported CPUs or OS levels, restores saved error text, and
 * reacts to sandbox download events. onResume leaves the screen once the sandbox APK has been
 * downloaded.
 */
package com.dorbeno.mgmt;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import dorbeno.api.downloads.DownloadCompletedMsg;
import dorbeno.api.downloads.DownloadSandboxStarted;
import dorbeno.api.net.DisconnectedMessage;
import dorbeno.api.ui.AuthFailedMsg;
import dorbeno.api.ui.RegistrationUiUpdateMessage;
import dorbeno.api.ui.SpaceKeyRecievedMessage;

import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.net.SandboxInstallChecker;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.DeviceInfo;
import com.dorbeno.util.MgmtUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dorbeno.mgmt.R;

/* Enter info in the login/registration screen */
@SuppressLint("NewApi")
public class RegFragment extends LoggingFragment {
	/**
	 * Created by showUiUpdate on the first non-error update, so it can still be null before then;
	 * onPause checks for that.
	 */
	ProgressDialog progressDialog;
	
	static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Created in onCreateView, which registers every listener on it; onDestroy stops it.
	 */
	MsgRouter ipcClient;	
	EditText emailEditText;
	EditText regCodeEditText;
	Button registerButton;
	TextView errorTextView;
	
	/**
	 * Passed to LegacyRegistrationManager.startRegistration so that registration results come back
	 * through it.
	 */
	Handler handler = new RegistrationHandler(this);
	private final static String TAG = "RegistrationFragment";
	
    /**
     * Holds the one background timeout loop; startTimer replaces it and cancelTimer interrupts it.
     */
    private AsyncTask<Context, Void, Void> timerTask;
	
	/**
	 * Starts timer and cancels any previous timer requests
	 */
	private void startTimer() {		
		// Cancelling first keeps only one timeout loop alive, so each call restarts the full
		// 60-second wait.
		cancelTimer();

		int timeout = 60 * 1000; 

		Log.v(TAG, "setting timeout to: " + timeout + " milliseconds");
		
		if (timerTask != null && timerTask.getStatus() == AsyncTask.Status.RUNNING) {
			timerTask.cancel(true);
		}
		
		timerTask = new AsyncTask<Context, Void, Void>() {		
			
			@Override
			protected Void doInBackground(Context... arg0) {
				// Loops until cancel(true) interrupts the sleep, so every 60-second period without
				// a cancel shows the timeout error again.
				while(true)
				{
					int timeout = 60 * 1000;
					try {
						Thread.sleep(timeout);
					} catch (InterruptedException e) {
						// The interrupt from cancel(true) is the only way out of the loop.
						return null;
					}
					// Views and the dialog must be changed on the UI thread, so the timeout
					// handling is posted there.
					getActivity().runOnUiThread (new Runnable() {
						public void run() {
							Log.v(TAG, "timer timed out while waiting ");
							ErrorReporter.reportError(getActivity(), TAG, "network error", 1003);
							errorTextView.setVisibility(View.VISIBLE);
							errorTextView.setText(R.string.e1003_timeout);
							progressDialog.dismiss();
						}

					});			
				}				
			}
		};
		
		timerTask.execute(getActivity());
	}
	
	
	/**
	 * Cancels any existing background handler requests
	 */
	private void cancelTimer() {	
		CsLogger.logVerbose(TAG, "timer canceled");		

		// cancel(true) interrupts the sleeping thread, which makes doInBackground return.
		if (timerTask != null && timerTask.getStatus() == AsyncTask.Status.RUNNING) {
			timerTask.cancel(true);
		}
	}
	
	/**
	 * Shows the no-network error and hides the progress UI
	 */
	void showConnectivityError() {
		// Expects progressDialog to have been created already, because it is dismissed without a
		// null check.
		ErrorReporter.reportError(getActivity(), TAG, "connectivity error", 1002);
		errorTextView.setVisibility(View.VISIBLE);
		errorTextView.setText(R.string.e1002_no_network);
		progressDialog.dismiss();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.main, container, false);

		registerButton = (Button) mainView.findViewById(R.id.register_button);
		regCodeEditText = (EditText) mainView.findViewById(R.id.register_edittext);
		// The click handler strips dashes and spaces again, so whatever formatting
		// DashFormatWatcher adds does not affect validation.
		regCodeEditText.addTextChangedListener(new DashFormatWatcher(this));
		regCodeEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The keyboard's send action behaves the same as tapping the register button.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					registerButton.performClick();
					handled = true;
				}
				return handled;
			}
		});
		emailEditText = (EditText) mainView.findViewById(R.id.register_email_edittext);

		errorTextView = (TextView) mainView.findViewById(R.id.regerror_textview);	
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dashes and spaces are removed before the length check. For example, "5123-4567"
				// becomes "51234567", which has the required 8 characters.
				String regCode = regCodeEditText.getText().toString().replace("-", "").replace(" ",  "");
				String email = emailEditText.getText().toString();
				
				boolean emailMatches = RegFragment.this.emailMatches(email);
				// First verify input text
				if (regCode.length() != 8 || !emailMatches ) {					
					errorTextView.setVisibility(View.VISIBLE);
					if (emailMatches) {
						ErrorReporter.reportError(getActivity(), TAG, "wrong reg key - " + regCode, 1005);
						errorTextView.setText(R.string.e1005_key_mismatch);
					} else {
						ErrorReporter.reportError(getActivity(), TAG, "invalid email - " + email, 1004);
						errorTextView.setText(R.string.e1004_email_mismatch);
					}

					return;
				}
				
				// INVISIBLE rather than GONE, so the layout keeps the error view's space.
				errorTextView.setVisibility(View.INVISIBLE);

				// start background request
				LegacyRegistrationManager.startRegistration(regCode, email, handler);
				// Shows the progress dialog and starts the timeout after the request has been
				// handed to LegacyRegistrationManager.
				showRegistering();
			}
		});

		// In stub mode the code field is prefilled with a value that passes the 8-character check.
		if (DebugPrefs.isStubEnabled()) {
			regCodeEditText.setText("5123-4567");
		}

		DeviceInfo.logDeviceInfo();
		
		CsLogger.logVerbose(TAG, "checkDeviceModel cpu - " + android.os.Build.CPU_ABI + " sdk - " + android.os.Build.VERSION.SDK_INT);	
	
		DeviceInfo.logDeviceInfo();
		
		// Each failing check below reports its own error, but errorVal keeps only the last
		// message. For example, an x86 device with an SDK below 8 shows the unsupported-model
		// text.
		boolean enableReg = true;
		String  errorVal = null;
		
		if(android.os.Build.CPU_ABI.contains("arm64")) {
			ErrorReporter.reportError(getActivity(), TAG, "device is arm64, aborting", 1017);
			errorVal = getString(R.string.e1017_cpu_x64);
			enableReg = false;
		}

		DeviceInfo.logDeviceInfo();
					
		// contains("x86") also matches ABIs such as x86_64.
		if(android.os.Build.CPU_ABI.contains("x86")) {
			ErrorReporter.reportError(getActivity(), TAG, "device is x86, aborting", 1015);
			errorVal = getString(R.string.e1015_cpu_x86);
			enableReg = false;
		}
		
		if (android.os.Build.VERSION.SDK_INT < 8) {
			ErrorReporter.reportError(getActivity(), TAG, "device os is lower than froyo", 1016);
			errorVal = getString(R.string.e1016_model_unsuported);
			enableReg = false;
		}
		
		// The ICS requirement applies only when the management package name equals this one value;
		// every other package needs only SDK 8.
		if ( (Build.VERSION.SDK_INT < 14) && (MgmtUtils.getMgmtPackageName().equals("net.pulsesecure.workspace"))) {
			ErrorReporter.reportError(getActivity(), TAG, "device os is lower than ics", 1016);	
			errorVal = getString(R.string.e1016_model_unsuported);
			enableReg = false;
		}
		
		// Input is disabled first. showRegistering followed by an error update then leaves the
		// dialog dismissed, the timer cancelled and errorVal in the error text.
		if (!enableReg) {
			registerButton.setEnabled(false);
			regCodeEditText.setEnabled(false);
			emailEditText.setEnabled(false);
						
			RegistrationUiUpdateMessage msg = new RegistrationUiUpdateMessage();
			msg.isError = true;
			msg.message = errorVal;			
			showRegistering();
			showUiUpdate(msg);
		}
		
		// Read the state after the screen orientation changed
		if (savedInstanceState != null) {
			// Restores only when onSaveInstanceState stored a non-empty message; the saved int is
			// the View visibility constant.
			if (!TextUtils.isEmpty(savedInstanceState.getString("err_view_msg"))) {
				errorTextView.setVisibility(savedInstanceState.getInt("err_view_visible"));
				errorTextView.setText(savedInstanceState.getString("err_view_msg"));
			}
		}
		
		ipcClient = new MsgRouter(getActivity(), null);
		
		ipcClient.register(RegistrationUiUpdateMessage.class, new MsgListener() {
			@Override
			public void onMessage(Msg msg) {
				showUiUpdate((RegistrationUiUpdateMessage)msg);
			}
		});
		
		ipcClient.register(AuthFailedMsg.class, new MsgListener() {
			@Override
			public void onMessage(Msg msg) {
				// Every authentication failure maps to one fixed localized message.
				ErrorReporter.reportError(getActivity(), TAG, "general reg error", 1011);
										
				RegistrationUiUpdateMessage msg2 = new RegistrationUiUpdateMessage();
				msg2.isError = true;
				msg2.message = getString(R.string.e1011_authentication_failure);
				
				showUiUpdate(msg2);
			}
		});
		
		ipcClient.register(SpaceKeyRecievedMessage.class, new MsgListener() {
			@Override
			public void onMessage(Msg msg) {
				SpaceKeyRecievedMessage skring = (SpaceKeyRecievedMessage) msg;
				CsLogger.logVerbose(TAG, "recieved space key");
				// Forwards the space id and key as a broadcast that only receivers holding the
				// named permission receive.
				Intent intent = new Intent("dorbeno.intent.REG_SANDBOX");
				intent.putExtra("spaceid", skring.spaceid);

				intent.putExtra("key", skring.key);
				getActivity().sendBroadcast(intent, "dorbeno.permission.SANDBOX");
				
			}
		});

		
		// If the connection to the server failed
		ipcClient.register(DisconnectedMessage.class, new MsgListener() {
			@Override
			public void onMessage(Msg msg) {
				DisconnectedMessage discon = (DisconnectedMessage)msg;
				// Skips when an error is already visible, so an earlier, more specific error is
				// not replaced by the generic disconnect message.
				if (errorTextView.getVisibility() != View.VISIBLE) {
					ErrorReporter.reportError(getActivity(), TAG, "disconnected from server msg failure = " + discon.failureReason,
								1010);
										
					RegistrationUiUpdateMessage msg2 = new RegistrationUiUpdateMessage();
					msg2.isError = true;
					msg2.message = getString(R.string.e1010_disconnected);
					showUiUpdate(msg2);  
				}
			}

		});

		ipcClient.register(DownloadCompletedMsg.class, new MsgListener() {
			@Override
			public void onMessage(Msg msg) {
				DownloadCompletedMsg dlmsg = (DownloadCompletedMsg)msg;	
				// Only the sandbox package is handled here; the server connection is dropped
				// before the install is routed.
				if ("com.dorbeno.sandbox".equals(dlmsg.package_name)) {
					DorbenoServerService.getInstance().disconnect();
					InstallerUtils.routeInstall(getActivity());
				}
			}
		});
		
		ipcClient.register(DownloadSandboxStarted.class, new MsgListener() {
			@Override
			public void onMessage(Msg msg) {
				// A non-error update, so the progress dialog shows the downloading text and the
				// timeout restarts.
				RegistrationUiUpdateMessage msg2 = new RegistrationUiUpdateMessage();
				msg2.isError = false;
				msg2.message = getActivity().getString(R.string.downloading_sandbox);
				showUiUpdate(msg2);
			}
		});
		
		
		return mainView;
	}
	
	@Override
	public void onResume() {		
		super.onResume();	
		// Whether the sandbox APK exists in the app's downloads directory decides if the user has
		// already moved past this screen.
		boolean downloaded = new File(getActivity().getApplicationInfo().dataDir + "/downloads/dl-com.dorbeno.sandbox.apk").exists();
		boolean installed = SandboxInstallChecker.isSandboxInstalled(getActivity()); 
		Log.d(TAG, "sandbox downloaded " + downloaded);
	  	// When the APK is present, a sandbox that is not installed goes to InstallSandboxActivity
	  	// and an installed one launches main; in both cases the hosting activity finishes. Without
	  	// the APK the screen stays.
	  	if (downloaded) {
	  		if (!installed) {
	  			startActivity(new Intent(getActivity(), InstallSandboxActivity.class));
	  		} else {
	  			InstallerUtils.launchMain(getActivity());
	  		}
	  		
  			getActivity().finish();
	  	}
	}
	
	/**
	 * This function checks whether the input email address given is valid
	 * @param forEmail
	 * @return Boolean representing validation of the entered email
	 */
	private boolean emailMatches(String forEmail) {
		// Null or empty input fails before the pattern is applied.
		if (TextUtils.isEmpty(forEmail)) {
			return false;
		}
		Matcher matcher = EMAIL_PATTERN.matcher(forEmail);
		
		// Because of the pattern's ^ and $ anchors, find() only succeeds when the whole string
		// matches.
		return matcher.find();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreateView after a configuration change such as rotation.
		outState.putInt("err_view_visible", errorTextView.getVisibility());
		outState.putString("err_view_msg", errorTextView.getText().toString());
	}
	
	// This function runs when activity preempted
	@Override
	public void onPause() {
		super.onPause();
		// The dialog and the timer are stopped so that neither fires while the screen is not in
		// the foreground.
		if (progressDialog != null)
			progressDialog.dismiss();
		cancelTimer();		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		ipcClient.stopAll();
	}
		
	/**
	 * Show the UI update, and restart the timeout timer
	 * @param msg UiUpdate object representing the message to display to the user
	 */
	final void showUiUpdate(RegistrationUiUpdateMessage msg) {
		
		// Every update restarts the 60-second timeout, so a steady flow of progress messages keeps
		// it from firing.
		startTimer();
		
		if (msg.isError) {
			// An error ends the wait, so the timer that was just restarted is stopped again.
			cancelTimer();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			errorTextView.setVisibility(View.VISIBLE);
			
			String message = msg.message;
			// Known server keys are reported and replaced by localized text; any other message is
			// shown as given.
			if ("account_locked".equals(msg.message)) {
				ErrorReporter.reportError(getActivity(), TAG, "account locked", 1006);
				message = getString(R.string.e1006_account_locked);
			} else if ("bad_reg_code".equals(msg.message)) {
				ErrorReporter.reportError(getActivity(), TAG, "bad reg code", 1009);
				message = getString(R.string.e1009_bad_reg_code);
			} else if ("no_open_invitations".equals(msg.message)) {
				ErrorReporter.reportError(getActivity(), TAG, "no open invitations", 1013);
				message = getString(R.string.e1013_no_open_invitations);					
			} else if ("expired_invite".equals(msg.message)) {
				ErrorReporter.reportError(getActivity(), TAG, "expired invite", 1014);
				message = getString(R.string.e1014_expired_invite);					
			}
			errorTextView.setText(message);
		} else {
			// Only one dialog is kept; later progress updates reuse it and only change its
			// message.
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading), getString(R.string.please_wait));
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean retVal = false;
						switch (keyCode) {
						// Back dismisses the dialog and finishes the activity, which leaves the
						// registration screen.
						case KeyEvent.KEYCODE_BACK:
							dialog.dismiss();
							getActivity().finish();
							retVal = true;
							break;
						// Do nothing on other key-events
						default:
							break;
						}
						return retVal;
				}});
				// Not cancelable, so touching outside does not close it; only the key listener
				// above does.
				progressDialog.setCancelable(false);
			}
		}
		
		// set message
		progressDialog.setMessage(msg.message);
	}
	
	/**
	 * Display progress UI. Start timeout timer
	 */
	final void showRegistering() {
		// Builds a non-error "registering" update so the dialog appears; startTimer then restarts
		// the timeout once more.
		RegistrationUiUpdateMessage msg = new RegistrationUiUpdateMessage();
		msg.message = getActivity().getString(R.string.registering);
		msg.isError = false;
		showUiUpdate(msg);
		startTimer();
	}
}
