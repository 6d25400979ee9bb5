/*
 * Waits after registration for the final policy and workspace setup, shows download progress, and
 * moves on once PolicyServices reports readiness for silent update. onResume registers listeners
 * on a fresh MsgRouter and starts a one-minute timeout, and progress messages restart that timer.
 * Authentication failure, admin lock, a server error, no network on retry or the timeout each stop
 * the router, cancel the timer and show an error with a retry button. On readiness the activity
 * starts the pending intent from its launching intent, or else the next registration screen, then
 * finishes.
 */
package com.dorbeno.ui.frag;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import dorbeno.api.sandbox.SandboxAdminLock;
import dorbeno.api.ui.AppManagerInitialized;
import dorbeno.api.ui.AuthFailedMsg;
import dorbeno.api.ui.GlobalPropsReceived;
import dorbeno.api.ui.PolicyReceivedMessage;
import dorbeno.api.ui.QueryAppsProgressMsg;
import dorbeno.api.ui.RegistrationUiUpdateMessage;

import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.net.NetworkReceiver;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.LoggingActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays downloads progress bar, waiting for policy
 */
public class WaitForFinalPolicyFragment extends LoggingFragment {

    private static final String TAG = "WaitForFinalPolicyFragment";

    /**
     * Replaced on each registerMessageHandlers call; the error paths stop it, so no further
     * messages are handled until retry or resume.
     */
    MsgRouter ipcBus;
    TextView messageText;
    TextView errorText;
    Button retryButton;
    /**
     * At most one live timer, because startTimeoutTimer cancels the previous one before scheduling
     * a new one.
     */
    Timer timeoutTimer;
    ProgressBar progressBar;
    /**
     * Optional intent taken from the launching intent's pendingIntent extra; when it is null, the
     * next registration screen is started instead.
     */
    Intent pendingIntent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds2.ax, container, false);
        ViewGroup v= (ViewGroup) view;
        // Allow children to draw outside the bounds of the view.
        v.setClipChildren(false);
        pendingIntent = (Intent)getActivity().getIntent().getParcelableExtra("pendingIntent");
        errorText = (TextView) view.findViewById(ViewIds.R);
        retryButton = (Button) view.findViewById(ViewIds.bT);
        progressBar = (ProgressBar) view.findViewById(ViewIds.k);
        messageText = (TextView)view.findViewById(ViewIds.l);
        // If the policy is already loaded when the view is built, the message shows the same text
        // used for a non-final policy.
        if (PolicyClient.getInstance().isPolicyLoaded()) {
            CsLogger.logVerbose(TAG, "policy recieved, preparing workspace");
            messageText.setText(StringIds2.cm);
        }
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CsLogger.logVerbose(TAG,"retry button clicked");

                // Retry registers the listeners before reconnecting so that replies on the new
                // connection are handled, then restarts the timeout. Without a network it shows
                // the error again and stops listening.
                if (NetworkReceiver.isNetworkAvailable(getActivity())) {
                    registerMessageHandlers();
                    DorbenoServerService.getInstance().reconnect();
                    errorText.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    startTimeoutTimer();
                } else {
                    CsLogger.logVerbose(TAG,"errmsg 1102  - no connectivity on retry");
                    ErrorReporter.reportError(getActivity(), TAG, "no connectivity on retry",1102);
                    errorText.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                    errorText.setText(getString(StringIds2.ap));
                    ipcBus.stopAll();
                    if (timeoutTimer!=null) {
                        timeoutTimer.cancel();
                    }
                }
            }
        });
        return view;
    }

    /**
     * The earlier router is stopped before a new one is built, so calls from onResume and from
     * retry replace the handlers rather than adding to them.
     */
    final void registerMessageHandlers() {
        if (ipcBus != null) {
            ipcBus.stopAll();
        }
        ipcBus = new MsgRouter(getActivity(),null);
        ipcBus.register(QueryAppsProgressMsg.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                QueryAppsProgressMsg progressMessage = (QueryAppsProgressMsg) msg;
                CsLogger.logVerbose(TAG,"updating downloads ui");
                CsLogger.logVerbose(TAG,"updating apps and loaders progress bar " + progressMessage.current_progress
                    + " out of " + progressMessage.total_progress);
                // Max is set before progress so the bar scales to the reported total; for example,
                // 3 of 12 fills a quarter. Each progress message restarts the timeout, so the
                // minute counts from the last update.
                progressBar.setMax(progressMessage.total_progress);
                progressBar.setProgress(progressMessage.current_progress);
                startTimeoutTimer();
            }
        });
        ipcBus.register(PolicyReceivedMessage.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                PolicyReceivedMessage policyMessage = (PolicyReceivedMessage) msg;
                // A policy message without success is ignored here, which leaves it to the timeout
                // to report the stalled wait.
                if (policyMessage.success) {
                    CsLogger.logVerbose(TAG,"received policy");
                    // Even a final policy advances only when the workspace is ready. Otherwise a
                    // later GlobalPropsReceived or AppManagerInitialized repeats the same
                    // readiness check.
                    if (policyMessage.isFianlPolicy) {
                        CsLogger.logVerbose(TAG,"recieved final policy, going to the next screen");

                        if (PolicyServices.isReadyForSilentUpdate(getActivity())) {
                            CsLogger.logVerbose(TAG,"workspace now initialized");
                            if (pendingIntent != null) {
                                CsLogger.logVerbose(TAG,"starting intent :" + LoggingActivity.dumpIntent(pendingIntent));
                                getActivity().startActivity(pendingIntent);
                            } else {
                                CsLogger.logVerbose(TAG,"starting next screen");
                                RegistrationManager.startNextScreen(getActivity());
                            }
                            getActivity().finish();
                        }
                    } else {
                        CsLogger.logVerbose(TAG,"received non-final policy, waiting for final policy");
                        messageText.setText(StringIds2.cm);
                    }
                }
            }
        });
        ipcBus.register(GlobalPropsReceived.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                CsLogger.logDebug(TAG, "received global props");
                // The same check-then-navigate sequence as the final-policy branch and
                // AppManagerInitialized. Whichever of these messages arrives once the workspace is
                // ready starts the next screen and finishes the activity.
                if (PolicyServices.isReadyForSilentUpdate(getActivity())) {
                    CsLogger.logVerbose(TAG,"workspace now initialized");
                    if (pendingIntent != null) {
                        CsLogger.logVerbose(TAG,"starting intent :" + LoggingActivity.dumpIntent(pendingIntent));
                        getActivity().startActivity(pendingIntent);
                    } else {
                        CsLogger.logVerbose(TAG,"starting next screen");
                        RegistrationManager.startNextScreen(getActivity());
                    }
                    getActivity().finish();
                }
            }
        });
        ipcBus.register(AuthFailedMsg.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                // Each error handler reports the error, shows the error text and retry button,
                // stops the router, and cancels the timer so the timeout message cannot replace
                // this one.
                ErrorReporter.reportError(getActivity(), TAG, "Authentication failure",1105);
                errorText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                errorText.setText(getString(StringIds2.as));
                ipcBus.stopAll();
                if (timeoutTimer!=null) {
                    timeoutTimer.cancel();
                }
            }
        });
        ipcBus.register(SandboxAdminLock.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                ErrorReporter.reportError(getActivity(), TAG, "Sapce is admin locked",1104);
                errorText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                errorText.setText(getString(StringIds2.ar));
                ipcBus.stopAll();
                if (timeoutTimer!=null) {
                    timeoutTimer.cancel();
                }
            }
        });
        ipcBus.register(RegistrationUiUpdateMessage.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                RegistrationUiUpdateMessage serverErrorMessage = (RegistrationUiUpdateMessage) msg;
                // Only error updates are handled; other registration UI updates are ignored.
                if (serverErrorMessage.isError) {
                    ErrorReporter.reportError(getActivity(), TAG, "Server error:" + serverErrorMessage.message,1101);
                    errorText.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                    errorText.setText(getString(StringIds2.ao));
                    ipcBus.stopAll();
                    if (timeoutTimer!=null) {
                        timeoutTimer.cancel();
                    }
                }
            }
        });
        ipcBus.register(AppManagerInitialized.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                if (PolicyServices.isReadyForSilentUpdate(getActivity())) {
                    CsLogger.logVerbose(TAG,"workspace now initialized");
                    if (pendingIntent != null) {
                        CsLogger.logVerbose(TAG,"starting intent :" + LoggingActivity.dumpIntent(pendingIntent));
                        getActivity().startActivity(pendingIntent);
                    } else {
                        CsLogger.logVerbose(TAG,"starting next screen");
                        RegistrationManager.startNextScreen(getActivity());
                    }
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the listeners when the view goes away, so handlers no longer update its widgets.
        if (ipcBus != null) {
            ipcBus.stopAll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerMessageHandlers();
        startTimeoutTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are dropped while the fragment is paused and rebuilt by onResume.
        ipcBus.stopAll();
    }

    /**
     * Starts or restarts a one minute timer that shows an error
     * message when it runs out
     */
    final void startTimeoutTimer() {
        CsLogger.logVerbose(TAG, "starting/restarting timeout timer");
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // A restart hides any visible error text; showing or hiding the retry button is left to
        // the caller.
        if (errorText.getVisibility() == View.VISIBLE) {
            errorText.setVisibility(View.GONE);
        }
        timeoutTimer = new Timer();
        // The task runs on the Timer's background thread, so the UI changes are posted to the main
        // thread, and they are skipped if the fragment no longer has an activity. The delay is
        // 1000 × 60 × 1 = 60,000 ms, one minute.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ErrorReporter.reportError(getActivity(), TAG, "timeout while waiting for final policy, displaying error message",1103);
                            errorText.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.VISIBLE);
                            errorText.setText(getString(StringIds2.aq));
                            // Stopping the router means a late policy message cannot navigate away
                            // after the error is shown, so the user has to retry.
                            ipcBus.stopAll();
                            if (timeoutTimer!=null) {
                                timeoutTimer.cancel();
                            }
                        }
                    });
                }
            }
        }, 1000 * 60 * 1);
    }
}
