/*
 * Collects a registration key and an email, checks them locally and hands valid input to
 * RegistrationManager.startRegistration, then shows progress in a modal dialog and failures in an
 * error text view. While resumed, it listens on a MsgRouter for registration UI updates, auth
 * failures and disconnects, which all go through showMessage, and for a space key message, which
 * moves on to the next screen. Every showMessage call restarts a 60-second timeout task, so a full
 * minute without an update shows a network error; error updates cancel that timer. At view
 * creation it also disables the form on device ABIs and OS levels it rejects.
 */
package com.dorbeno.ui.frag;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dorbeno.api.net.DisconnectedMessage;
import dorbeno.api.ui.AuthFailedMsg;
import dorbeno.api.ui.RegistrationUiUpdateMessage;
import dorbeno.api.ui.SpaceKeyRecievedMessage;

import com.dorbeno.api.Msg;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.policy.CSAPolicyManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.DeviceInfo;
import com.dorbeno.util.MgmtUtils;

import java.util.regex.Pattern;

public class RegistrationFragment extends LoggingFragment {
    private static final String TAG = "RegistrationFragment";

    static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    MsgRouter ipcClient;

    /**
     * RegistrationHandler built on this fragment; it is the handler passed to
     * RegistrationManager.startRegistration on submit.
     */
    Handler handler = new RegistrationHandler(this);

    /**
     * Created by showMessage only for non-error updates and may still be null before that, which
     * is why onPause and showMessage check it before dismissing.
     */
    ProgressDialog progressDialog;
    Button submitButton;
    EditText regKeyField;

    TextView errorView;

    EditText emailField;
    /**
     * Current timeout task; startTimer replaces it, cancelTimer interrupts it, and the field keeps
     * the cancelled task until the next startTimer.
     */
    private AsyncTask<Context, Object, Object> timeoutTask;

    /**
     * Replaces any running timeout with a fresh one, so the 60-second window counts from the
     * latest call: a call at 0 s followed by one at 40 s moves the error to 100 s.
     */
    private void startTimer() {
        cancelTimer();
        final int timeoutMillis = 60000;

        CsLogger.logVerbose(TAG, "setting timeout to: " + timeoutMillis + " milliseconds");
        if (timeoutTask != null) {
            if (timeoutTask.getStatus() == AsyncTask.Status.RUNNING) {
                timeoutTask.cancel(true);// interrupting the sleep is important
            }
        }

        // The background loop sleeps a full period and then posts the network-error UI to the main
        // thread, because views and the dialog may only be touched there.
        timeoutTask = new AsyncTask<Context, Object, Object>() {
            @Override
            protected final Object doInBackground(Context[] ctxs) {
                // fires again every period until the task is interrupted
                while (true) {
                    try {
                        Thread.sleep(timeoutMillis);
                    } catch (InterruptedException e) {
                        // cancel(true) interrupts the sleep, and returning here is the only way
                        // the loop ends.
                        return null;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            CsLogger.logVerbose(TAG, "timer timed out while waiting ");
                            ErrorReporter.reportError(getActivity(), TAG, "network error", 1003);
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(StringIds2.registration_network_error);
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        };
        timeoutTask.execute(getActivity().getApplicationContext());
    }

    /**
     * Only a task whose status is RUNNING is cancelled; a task that is pending or already finished
     * is left as it is.
     */
    private void cancelTimer() {
        CsLogger.logVerbose(TAG, "timer canceled");
        if (timeoutTask != null) {
            if (timeoutTask.getStatus() == AsyncTask.Status.RUNNING) {
                timeoutTask.cancel(true);
            }
        }
    }

    // reports a connectivity failure to the user
    void showConnectivityError() {
        ErrorReporter.reportError(getActivity(), TAG, "connectivity error", 1002);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(StringIds2.registration_connectivity_error);
        progressDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(LayoutIds2.fragment_registration, container, false);
        submitButton = (Button) result.findViewById(ViewIds.registration_submit_button);
        regKeyField = (EditText) result.findViewById(ViewIds.registration_key_field);
        // The submit handler strips dashes and spaces itself, so formatting added while typing
        // does not affect the length check.
        regKeyField.addTextChangedListener(new DashFormatWatcher(this));
        regKeyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                // Editor action 4 from the keyboard runs the submit button's click handler, so
                // keyboard submits go through the same validation; any other action returns false
                // and falls through to default handling.
                if (4 == actionId) {
                    submitButton.performClick();
                    result = true;
                }
                return (result);
            }
        });

        emailField = (EditText) result.findViewById(ViewIds.registration_email_field);
        errorView = (TextView) result.findViewById(ViewIds.registration_error_text);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Dashes and spaces are removed before counting: "5123-4567" becomes "51234567",
                // which has the eight characters required.
                String regKey = regKeyField.getText().toString().replace("-", "").replace(" ", "");
                String email = emailField.getText().toString();
                // verify email
                boolean emailIsValid = !TextUtils.isEmpty(email) && EMAIL_PATTERN.matcher(email).find();
                // verify reg key
                boolean regKeyIsValid = (8 == regKey.length());
                // Both checks must pass; otherwise only one error is shown, and an invalid email
                // takes precedence over a bad key when both fail.
                if (regKeyIsValid && emailIsValid) {
                    // Hiding the error also matters to the disconnect listener, which only reports
                    // while the error view is not visible.
                    errorView.setVisibility(View.INVISIBLE);

                    // persisting email
                    Prefs.getPrefs().putString("user_email", emailField.getText().toString());

                    // The email is stored under "user_email" before registration starts;
                    // showProgress then opens the dialog and arms the timeout.
                    RegistrationManager.startRegistration(regKey, email, handler);
                    showProgress();
                } else {
                    errorView.setVisibility(View.VISIBLE);
                    if (emailIsValid) {
                        ErrorReporter.reportError(getActivity(), TAG, "wrong reg key - " + regKey, 1005);
                        errorView.setText(StringIds2.registration_wrong_reg_key);
                    } else {
                        ErrorReporter.reportError(getActivity(), TAG, "invalid email - " + email, 1004);
                        errorView.setText(StringIds2.registration_invalid_email);
                    }
                }
            }
        });

        // With the debug stub on, the key field is prefilled with a value that passes the
        // eight-character check once its dash is stripped.
        if (DebugPrefs.isStubEnabled()) {
            regKeyField.setText("5123-4567");
        }

        DeviceInfo.refresh();
        CsLogger.logVerbose(TAG, "checkDeviceModel cpu - " + Build.CPU_ABI + " sdk - " + Build.VERSION.SDK_INT);

        // Each failing device check below overwrites msg, so when several fail, the message of the
        // last one is the one shown.
        String msg = null;
        boolean supportedDevice = true;

        DeviceInfo.refresh();
        if (Build.CPU_ABI.contains("arm64")) {
            ErrorReporter.reportError(getActivity(), TAG, "device is arm64, aborting", 1017);
            msg = getString(StringIds2.device_arm64_not_supported);
            supportedDevice = false;
        }

        DeviceInfo.refresh();
        // A substring test, so any ABI string containing "x86", such as "x86_64", is rejected.
        if (Build.CPU_ABI.contains("x86")) {
            ErrorReporter.reportError(getActivity(), TAG, "device is x86, aborting", 1015);
            msg = getString(StringIds2.device_x86_not_supported);
            supportedDevice = false;
        }

        if (Build.VERSION.SDK_INT < 8) {
            ErrorReporter.reportError(getActivity(), TAG, "device os is lower than froyo", 1016);
            msg = getString(StringIds2.device_os_too_old);
            supportedDevice = false;
        }

        // this package requires ics or later
        if (Build.VERSION.SDK_INT < 14) {
            // Below API 14, only this one management package name is rejected; any other package
            // continues.
            if (MgmtUtils.getMgmtPackageName().equals("net.pulsesecure.workspace")) {
                ErrorReporter.reportError(getActivity(), TAG, "device os is lower than ics", 1016);
                msg = getString(StringIds2.device_os_too_old);
                supportedDevice = false;
            }
        }

        if (CSAPolicyManager.isMarshmallowOrLater()) {
            ErrorReporter.reportError(getActivity(), TAG, "device os is not supported", 1018);
            msg = getString(StringIds2.device_os_not_supported);
            supportedDevice = false;
        }

        // Inputs are disabled, then showProgress opens the dialog and arms the timer, and the
        // error update that follows cancels the timer, dismisses the dialog and shows msg in the
        // error view.
        if (!supportedDevice) {
            submitButton.setEnabled(false);
            regKeyField.setEnabled(false);
            emailField.setEnabled(false);

            RegistrationUiUpdateMessage m = new RegistrationUiUpdateMessage();
            m.isError = true;
            m.message = msg;
            showProgress();
            showMessage(m);
        }

        // Restores the error view from the keys written in onSaveInstanceState, but only when the
        // saved text is non-empty, so a blank error keeps its layout defaults.
        if (null != savedInstanceState) {
            if (!TextUtils.isEmpty(savedInstanceState.getString("err_view_msg"))) {
                errorView.setVisibility(savedInstanceState.getInt("err_view_visible"));
                errorView.setText(savedInstanceState.getString("err_view_msg"));
            }
        }

        return (result);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new router is built on every resume because onPause stops the previous one with
        // stopAll.
        ipcClient = new MsgRouter(getActivity(), null);

        ipcClient.register(RegistrationUiUpdateMessage.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                RegistrationUiUpdateMessage uiMessage = (RegistrationUiUpdateMessage) msg;
                showMessage(uiMessage);
            }
        });

        // An auth failure is turned into an error update carrying the general error string, so it
        // gets the same dialog dismissal and timer cancellation as other errors.
        ipcClient.register(AuthFailedMsg.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                ErrorReporter.reportError(getActivity(), TAG, "general reg error", 1011);

                RegistrationUiUpdateMessage m = new RegistrationUiUpdateMessage();
                m.isError = true;
                m.message = getString(StringIds2.registration_general_error);
                showMessage(m);
            }
        });

        ipcClient.register(SpaceKeyRecievedMessage.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                CsLogger.logVerbose(TAG, "recieved space key, going to next screen");
                RegistrationManager.startNextScreen(getActivity());
            }
        });

        ipcClient.register(DisconnectedMessage.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                DisconnectedMessage discMsg = (DisconnectedMessage) msg;
                // Skipped while an error is already visible, so a disconnect that follows a more
                // specific failure does not overwrite its text.
                if (errorView.getVisibility() != View.VISIBLE) {
                    ErrorReporter.reportError(getActivity(), TAG, "disconnected from server msg failure = " + discMsg.failureReason, 1010);
                    RegistrationUiUpdateMessage m = new RegistrationUiUpdateMessage();
                    m.isError = true;
                    m.message = getString(StringIds2.registration_disconnected_error);
                    showMessage(m);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle onSaveInstanceState) {
        super.onSaveInstanceState(onSaveInstanceState);
        onSaveInstanceState.putInt("err_view_visible", errorView.getVisibility());
        onSaveInstanceState.putString("err_view_msg", errorView.getText().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops all listeners, dismisses the dialog and cancels the timeout so the network error
        // does not keep firing while the fragment is paused.
        ipcClient.stopAll();
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
        cancelTimer();
    }

    /**
     * Every call first restarts the timeout, so each progress update from the peer buys another 60
     * seconds; an error update then cancels it straight away.
     */
    final void showMessage(RegistrationUiUpdateMessage msg) {
        startTimer();
        if (msg.isError) {
            cancelTimer();

            if (null != progressDialog) {
                progressDialog.dismiss();
            }
            errorView.setVisibility(View.VISIBLE);

            TextView tv = errorView;
            String message = msg.message;
            // Four known server codes are reported and replaced by localized strings; any other
            // message text is shown unchanged.
            if ("account_locked".equals(message)) {
                ErrorReporter.reportError(getActivity(), TAG, "account locked", 1006);
                message = getString(StringIds2.registration_account_locked);
            } else if ("bad_reg_code".equals(message)) {
                ErrorReporter.reportError(getActivity(), TAG, "bad reg code", 1009);
                message = getString(StringIds2.registration_bad_reg_code);
            } else if ("no_open_invitations".equals(message)) {
                ErrorReporter.reportError(getActivity(), TAG, "no open invitations", 1013);
                message = getString(StringIds2.registration_no_open_invitations);
            } else if ("expired_invite".equals(message)) {
                ErrorReporter.reportError(getActivity(), TAG, "expired invite", 1014);
                message = getString(StringIds2.registration_expired_invite);
            }
            tv.setText(message);
        } else {
            // A dialog is created only if none is showing, so repeated progress updates reuse it
            // and only change its text below.
            if (null == progressDialog || ! progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(getActivity(),
                        getString(StringIds2.registration_progress_title),
                        getString(StringIds2.registration_progress_message));

                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public final boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                        boolean result = false;

                        // Because setCancelable(false) blocks ordinary dismissal, back is handled
                        // here: it closes the dialog and finishes the activity, leaving the
                        // registration screen.
                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                            dialog.dismiss();
                            getActivity().finish();
                            result = true;
                        }
                        return (result);
                    }
                });
                progressDialog.setCancelable(false);
            }
        }
        // For progress updates, this is what puts the peer's text in the dialog; it also runs for
        // errors, on a dialog that has already been dismissed.
        if (null != progressDialog) {
            progressDialog.setMessage(msg.message);
        }
    }

    /**
     * Called on submit and for unsupported devices; the timer is restarted twice, once inside
     * showMessage and once here, and each call replaces the previous task.
     */
    final void showProgress() {
        // emulates a regular UI message that comes from the peer (but that is informative)
        RegistrationUiUpdateMessage uiUpdateMsg = new RegistrationUiUpdateMessage();
        uiUpdateMsg.message = getString(StringIds2.registration_in_progress);
        uiUpdateMsg.isError = false;
        showMessage(uiUpdateMsg);
        startTimer();
    }
}
