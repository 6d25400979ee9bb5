/*
 * Collects a new passcode, sends it with the pincode field as a SetPasscodeMessage through
 * MsgHandler, and then waits for a PasscodeSaved or PasscodeErrorMsg reply from a MsgRouter that
 * onResume builds and onPause stops. Each submit starts a one-minute AsyncTask and a progress
 * dialog. A reply cancels the task and dismisses the dialog; if the task runs out first, it shows
 * a timeout alert. Each error code maps to a non-cancelable alert whose OK button opens
 * ForgotPasscodeActivity, clears the fields, asks DorbenoServerService to reconnect, does nothing,
 * or finishes the activity. On success the fragment sends the caller's PendingIntent, finishes, or
 * hands off to RegistrationManager.
 */
package com.dorbeno.ui.frag;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import dorbeno.api.ui.PasscodeErrorMsg;
import dorbeno.api.ui.PasscodeSaved;
import dorbeno.api.ui.SetPasscodeMessage;

import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.net.NetworkReceiver;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.ui.ActionCallback;
import com.dorbeno.ui.ForgotPasscodeActivity;
import com.dorbeno.ui.widgets.PasscodeLayout;
import com.dorbeno.util.CsLogger;

/**
 * The ActionCallback side is only onComplete, which reloads the passcode layout's policy.
 */
public class PasswordFragment extends LoggingFragment implements ActionCallback
{
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle zero)
    {
        // The layout is inflated without a parent, and its PasscodeLayout supplies the field and
        // button views used by the rest of the fragment.
        final View frag = inflater.inflate (LayoutIds2.passcode_fragment, null /* root */);

        // These view fields are read later by the dialog handlers, onPause and onComplete, so they
        // must be set before any click, reply or callback arrives.
        pincodeLayout = (PasscodeLayout) frag.findViewById (ViewIds.passcode_layout);
        passwordField = pincodeLayout.passcodeField;
        confirmField = pincodeLayout.confirmField;
        submitButton = pincodeLayout.submitButton;

        // Each click checks NetworkReceiver.isNetworkAvailable first: offline, it shows an alert
        // locally and sends nothing; online, it submits and starts the timeout.
        submitButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                boolean isNetworkConnected = NetworkReceiver.isNetworkAvailable (getActivity ());

                if (!isNetworkConnected)
                {
                    // The code is fixed to no_connection, so the chain below runs its
                    // no_connection branch: it reports 2002 and shows an alert whose OK only
                    // closes it, leaving the form as it was.
                    PasscodeErrorMsg msg = new PasscodeErrorMsg ();
                    msg.code = "no_connection";

                    // A progress dialog left over from an earlier submit is dismissed so it does
                    // not stay over the alert.
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss ();
                    }

                    AlertDialog.Builder b = new AlertDialog.Builder (getActivity ());

                    // Because the alert is non-cancelable, back presses and outside taps do not
                    // close it, so OK and its action are the way out.
                    b.setCancelable (false);
                    // The mapping is bad_pin to report 2004, bad_history to 2005, timeout to 2003,
                    // no_connection to 2002, and any other code, including null, to 2006.
                    if ("bad_pin".equals (msg.code))
                    {
                        ErrorReporter.reportError (getActivity (), "PasscodeFragment", "invalid pin", 2004);
                        b.setTitle (StringIds2.invalid_pin_title);
                        b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                        {
                            public void onClick (DialogInterface dialog, int id)
                            {
                                // A rejected pin sends the user to ForgotPasscodeActivity and
                                // closes the current activity.
                                Intent intent = new Intent (getActivity (), ForgotPasscodeActivity.class);
                                intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity ().finish ();
                                getActivity ().startActivity (intent);
                            }
                        });
                    }
                    else if ("bad_history".equals (msg.code))
                    {
                        ErrorReporter.reportError (getActivity (), "PasscodeFragment", "passcode was used before", 2005);
                        b.setTitle (StringIds2.passcode_used_title);
                        b.setMessage (StringIds2.passcode_used_message);
                        b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                        {
                            public void onClick (DialogInterface dialog, int id)
                            {

                                // A reused passcode clears both entries so the user must type a
                                // new one and confirm it.
                                passwordField.setText ("");
                                confirmField.setText ("");
                            }
                        });
                    }
                    else if ("timeout".equals (msg.code))
                    {
                        ErrorReporter.reportError (getActivity (), "PasscodeFragment", "timeout while waiting for passcode", 2003);
                        b.setTitle (StringIds2.error_title);
                        b.setMessage (StringIds2.timeout_message);
                        b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                        {
                            public void onClick (DialogInterface dialog, int id)
                            {
                                // Only the server connection is retried here; the user has to
                                // press submit again.
                                DorbenoServerService.getInstance ().reconnect ();
                            }
                        });
                    }
                    else if ("no_connection".equals (msg.code))
                    {
                        ErrorReporter.reportError (getActivity (), "PasscodeFragment", "no connection", 2002);
                        b.setTitle (StringIds2.no_connection_title);

                        b.setMessage (StringIds2.no_connection_message);
                        b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                        {
                            public void onClick (DialogInterface dialog, int id)
                            {
                                // do nothing. user can try to reconnect again
                            }
                        });
                    }
                    else
                    {
                        ErrorReporter.reportError (getActivity (), "PasscodeFragment", "general error while waiting for passcode", 2006);
                        b.setTitle (StringIds2.error_title);
                        b.setMessage (StringIds2.general_error_message);
                        b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                        {
                            public void onClick (DialogInterface dialog, int id)
                            {
                                // An unrecognised code ends the whole activity, not just the
                                // dialog.
                                getActivity ().finish ();
                            }
                        });
                    }

                    AlertDialog errorDialog = b.create ();
                    errorDialog.show ();
                }
                else
                {
                    // Only the password field's text goes into the message, and the confirm field
                    // is not read here. The pincode is whatever the public field holds at click
                    // time.
                    SetPasscodeMessage msg = new SetPasscodeMessage ();
                    msg.password = passwordField.getText ().toString ();
                    msg.pincode = pincode;

                    // Invoke submit on server
                    MsgHandler.send (getActivity (), msg);

                    // Any earlier timer is cancelled first so an older submit's countdown does not
                    // also raise a timeout alert.
                    cancelTimeoutTask ();
                    // The task sleeps on a worker thread for 60 * 1000 ms. cancel(true) interrupts
                    // that sleep, and the task then returns null without touching the UI.
                    timeoutTask = new AsyncTask ()
                    {
                        @Override
                        protected Object doInBackground (Object[] objects)
                        {
                            return waitForTimeout ();
                        }

                        private Object waitForTimeout ()
                        {
                            try
                            {
                                // sleep for one minute
                                Thread.sleep (60 * 1000);
                            }
                            catch (InterruptedException e)
                            {
                                // the task was cancelled before the timeout
                                return null;
                            }

                            if (getActivity () != null)
                            {
                                // Building and showing the alert has to be posted to the UI
                                // thread, because this code runs on the task's worker thread.
                                getActivity ().runOnUiThread (new Runnable ()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        // timeout!
                                        CsLogger.logVerbose (TAG, "timer timed out while waiting ");
                                        PasscodeErrorMsg msg = new PasscodeErrorMsg ();
                                        // The code is fixed to timeout, so only the timeout branch
                                        // runs: it reports 2003, shows the timeout message, and OK
                                        // asks the server service to reconnect.
                                        msg.code = "timeout";

                                        if (progressDialog != null)
                                        {
                                            progressDialog.dismiss ();
                                        }

                                        AlertDialog.Builder b = new AlertDialog.Builder (getActivity ());

                                        b.setCancelable (false);
                                        if ("bad_pin".equals (msg.code))
                                        {
                                            ErrorReporter.reportError (getActivity (), "PasscodeFragment", "invalid pin", 2004);
                                            b.setTitle (StringIds2.invalid_pin_title);
                                            b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                                            {
                                                public void onClick (DialogInterface dialog, int id)
                                                {
                                                    Intent intent = new Intent (getActivity (), ForgotPasscodeActivity.class);
                                                    intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    getActivity ().finish ();
                                                    getActivity ().startActivity (intent);
                                                }
                                            });
                                        }
                                        else if ("bad_history".equals (msg.code))
                                        {
                                            ErrorReporter.reportError (getActivity (), "PasscodeFragment", "passcode was used before", 2005);
                                            b.setTitle (StringIds2.passcode_used_title);
                                            b.setMessage (StringIds2.passcode_used_message);
                                            b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                                            {
                                                public void onClick (DialogInterface dialog, int id)
                                                {
                                                    passwordField.setText ("");
                                                    confirmField.setText ("");
                                                }
                                            });
                                        }
                                        else if ("timeout".equals (msg.code))
                                        {
                                            ErrorReporter.reportError (getActivity (), "PasscodeFragment", "timeout while waiting for passcode", 2003);
                                            b.setTitle (StringIds2.error_title);
                                            b.setMessage (StringIds2.timeout_message);
                                            b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                                            {
                                                public void onClick (DialogInterface dialog, int id)
                                                {
                                                    DorbenoServerService.getInstance ().reconnect ();
                                                }
                                            });
                                        }
                                        else if ("no_connection".equals (msg.code))
                                        {
                                            ErrorReporter.reportError (getActivity (), "PasscodeFragment", "no connection", 2002);
                                            b.setTitle (StringIds2.no_connection_title);

                                            b.setMessage (StringIds2.no_connection_message);
                                            b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                                            {
                                                public void onClick (DialogInterface dialog, int id)
                                                {
                                                    // do nothing. user can try to reconnect again
                                                }
                                            });
                                        }
                                        else
                                        {
                                            ErrorReporter.reportError (getActivity (), "PasscodeFragment", "general error while waiting for passcode", 2006);
                                            b.setTitle (StringIds2.error_title);
                                            b.setMessage (StringIds2.general_error_message);
                                            b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                                            {
                                                public void onClick (DialogInterface dialog, int id)
                                                {
                                                    getActivity ().finish ();
                                                }
                                            });
                                        }

                                        AlertDialog errorDialog = b.create ();
                                        errorDialog.show ();

                                    } // run
                                }); // runOnUIThread
                            } // checking for null in case the activity was destroyed
                            return null;
                        }
                    };
                    // The application context is passed as the task argument, but doInBackground
                    // ignores its arguments.
                    timeoutTask.execute (getActivity ().getApplicationContext ());

                    // The dialog is shown after the message is sent and the timer started. A
                    // reply, an offline click, the timeout runnable or onPause can dismiss it.
                    progressDialog = new ProgressDialog (getActivity ());
                    progressDialog.setTitle (StringIds2.set_passcode_progress_title);
                    progressDialog.setMessage (getString (StringIds2.set_passcode_progress_message));
                    progressDialog.show ();
                    passwordField.requestFocus ();
                }
            }
        });
        return frag;
    }


    /**
     * callerIntent is read from the origPendingIntent extra of the host activity's intent; if
     * there are no extras it stays null.
     */
    @Override
    public void onActivityCreated (Bundle zero)
    {
        super.onActivityCreated (zero);

        if (getActivity ().getIntent ().getExtras () != null && getActivity ().getIntent ().getExtras () != null)
        {
            callerIntent = getActivity ().getIntent ().getExtras ().getParcelable ("origPendingIntent");
            CsLogger.logVerbose (TAG, "resolved original intent = " + callerIntent);
        }
    }

    @Override
    public void onResume ()
    {
        super.onResume ();
        // A new router is built on every resume and paired with stopAll in onPause, so listeners
        // are registered afresh each time the fragment comes forward.
        messageBus = new MsgRouter (getActivity (), null);
        messageBus.register (PasscodeSaved.class, new MsgListener ()
        {
            @Override
            public void onMessage (Msg msg)
            {
                CsLogger.logVerbose (TAG, "new password saved. starting provisioning");

                // A save reply cancels the pending timeout first, so no timeout alert follows the
                // success path.
                cancelTimeoutTask ();

                if (progressDialog != null)
                {
                    progressDialog.dismiss ();
                }

                // Outcomes are tried in order: a caller PendingIntent first, then closeOnSave,
                // then RegistrationManager's next screen.
                if (callerIntent != null)
                {
                    CsLogger.logVerbose (TAG, "passcode set, starting caller intent");
                    try
                    {
                        // The pending intent is sent with a fill-in intent carrying
                        // passcode_set_flag_extra set to true. If the intent was cancelled, that
                        // is only logged and the activity still finishes.
                        callerIntent.send (getActivity (), 0, new Intent ().putExtra ("passcode_set_flag_extra", true));
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        CsLogger.logVerboseWithThrowable (TAG, "caller intent cancelled", e);
                    }
                    getActivity ().finish ();
                }
                else if (closeOnSave)
                {
                    CsLogger.logVerbose (TAG, "closing password fragment");
                    getActivity ().finish ();
                }
                else
                {
                    CsLogger.logVerbose (TAG, "going to the next screen");
                    RegistrationManager.startNextScreen (getActivity ());
                }
            }
        });

        // Server errors use the same code-to-dialog mapping as the local offline and timeout
        // paths, keyed here on the code the reply carries.
        messageBus.register (PasscodeErrorMsg.class, new MsgListener ()
        {
            @Override
            public void onMessage (Msg msg)
            {
                PasscodeErrorMsg errorMsg = (PasscodeErrorMsg)msg;
                // The timeout is cancelled before the alert so the user does not get a second,
                // timeout alert after this one.
                cancelTimeoutTask ();

                if (progressDialog != null)
                {
                    progressDialog.dismiss ();
                }

                AlertDialog.Builder b = new AlertDialog.Builder (getActivity ());

                b.setCancelable (false);
                if ("bad_pin".equals (errorMsg.code))
                {
                    ErrorReporter.reportError (getActivity (), "PasscodeFragment", "invalid pin", 2004);
                    b.setTitle (StringIds2.invalid_pin_title);
                    b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                    {
                        public void onClick (DialogInterface dialog, int id)
                        {
                            Intent intent = new Intent (getActivity (), ForgotPasscodeActivity.class);
                            intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity ().finish ();
                            getActivity ().startActivity (intent);
                        }
                    });
                }
                else if ("bad_history".equals (errorMsg.code))
                {
                    ErrorReporter.reportError (getActivity (), "PasscodeFragment", "passcode was used before", 2005);
                    b.setTitle (StringIds2.passcode_used_title);
                    b.setMessage (StringIds2.passcode_used_message);
                    b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                    {
                        public void onClick (DialogInterface dialog, int id)
                        {

                            passwordField.setText ("");
                            confirmField.setText ("");
                        }
                    });
                }
                else if ("timeout".equals (errorMsg.code))
                {
                    ErrorReporter.reportError (getActivity (), "PasscodeFragment", "timeout while waiting for passcode", 2003);
                    b.setTitle (StringIds2.error_title);
                    b.setMessage (StringIds2.timeout_message);
                    b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                    {
                        public void onClick (DialogInterface dialog, int id)
                        {
                            DorbenoServerService.getInstance ().reconnect ();
                        }
                    });
                }
                else if ("no_connection".equals (errorMsg.code))
                {
                    ErrorReporter.reportError (getActivity (), "PasscodeFragment", "no connection", 2002);
                    b.setTitle (StringIds2.no_connection_title);

                    b.setMessage (StringIds2.no_connection_message);
                    b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                    {
                        public void onClick (DialogInterface dialog, int id)
                        {
                            // do nothing. user can try to reconnect again
                        }
                    });
                }
                else
                {
                    ErrorReporter.reportError (getActivity (), "PasscodeFragment", "general error while waiting for passcode", 2006);
                    b.setTitle (StringIds2.error_title);
                    b.setMessage (StringIds2.general_error_message);
                    b.setPositiveButton (StringIds2.ok, new DialogInterface.OnClickListener ()
                    {
                        public void onClick (DialogInterface dialog, int id)
                        {
                            getActivity ().finish ();
                        }
                    });
                }

                AlertDialog errorDialog = b.create ();
                errorDialog.show ();
            }
        });
    }

    /**
     * Pausing dismisses a visible progress dialog, stops the router, and hides the keyboard using
     * the password field's window token. The timeout task is not cancelled here; onDestroy, a
     * reply or a new submit cancels it.
     */
    @Override
    public void onPause ()
    {
        super.onPause ();
        if (progressDialog != null && progressDialog.isShowing ())
            progressDialog.dismiss ();
        messageBus.stopAll ();
        InputMethodManager imm = (InputMethodManager)getActivity ().getSystemService (
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow (passwordField.getWindowToken (), 0);
    }


    @Override
    public void onDestroy ()
    {
        super.onDestroy ();
        // Cancelling here keeps an outstanding countdown from trying to post an alert after the
        // fragment is gone.
        cancelTimeoutTask ();
    }

    /**
     * A successful save then finishes the activity instead of starting the next registration
     * screen, unless a caller PendingIntent was supplied, which takes precedence.
     */
    public final void setCloseOnSave ()
    {
        closeOnSave = true;
    }

    /**
     * Only a task in the RUNNING state is cancelled. A null field or a finished task is left
     * alone, so this can be called repeatedly.
     */
    public final void cancelTimeoutTask ()
    {
        if (timeoutTask != null && timeoutTask.getStatus () == AsyncTask.Status.RUNNING)
            timeoutTask.cancel (true /* mayInterruptIfRunning */);
    }



    private static final String TAG = "PasscodeFragment";


    private MsgRouter messageBus;


    /**
     * The pincode is sent with every SetPasscodeMessage and read at click time.
     */
    public String pincode;


    PasscodeLayout pincodeLayout;
    EditText passwordField;
    EditText confirmField;
    private Button submitButton;

    /**
     * The progress dialog is shared by the submit path, both reply listeners, the timeout runnable
     * and onPause; it is null until the first online submit.
     */
    ProgressDialog progressDialog;


    /**
     * Set only by setCloseOnSave and checked when PasscodeSaved arrives.
     */
    boolean closeOnSave;
    PendingIntent callerIntent; // the pending intent passed in the "origPendingIntent" extra; sent once the passcode is saved


    /**
     * Replaced on each online submit; cancelTimeoutTask acts on the latest one.
     */
    AsyncTask timeoutTask;

    /**
     * This relies on onCreateView having set pincodeLayout first.
     */
    @Override
    public final void onComplete ()
    {
        pincodeLayout.loadPolicy ();
    }

}
