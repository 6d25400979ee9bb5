/*
 * Waiting screen that holds the user until the sandbox service is bound, then opens
 * ValidatePolicyActivity and finishes its own activity. checkPolicy makes the decision. When
 * SandboxServiceClient reports a connection, it records root status from PolicyServices, stops the
 * poller and moves on. Otherwise it shows a progress dialog. checkPolicy is called from onResume,
 * from a SandboxServiceStarted message routed by MsgRouter, and every five seconds by an AsyncTask
 * that onResume starts and onPause cancels.
 */
package com.dorbeno.ui.frag;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dorbeno.api.sandbox.SandboxServiceStarted;

import com.dorbeno.api.Msg;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.ui.ValidatePolicyActivity;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

public class WaitForRootTestFragment extends LoggingFragment {

	private final String tag = "WaitForRootTestFragment";

	private SandboxServiceClient sandboxHelper;

	private AsyncTask rootTestTask;

	private boolean rooted = false;

	private MsgRouter ipcClient;

	private Dialog waitDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sandboxHelper = new SandboxServiceClient(getActivity().getApplicationContext());
		// Binding starts here, before the first checkPolicy in onResume, so the connection can
		// come up while the dialog is showing.
		sandboxHelper.doBindService();
		return inflater.inflate(LayoutIds2.wait_for_root_test, container, false);
	}

	final void checkPolicy() {
		CsLogger.logDebug(tag, "setWithPolicy");
		if (sandboxHelper.isConnected()) {
			PolicyServices svc = new PolicyServices(getActivity()
					.getApplicationContext());
			boolean rootCheckNeeded = svc.isRootCheckNeeded();
			if (rootCheckNeeded) {
				CsLogger.logVerbose(tag, "Device is rooted for sure!");
				// The only place rooted changes; once true it stays true for this fragment
				// instance.
				rooted = true;
			}
			// The poller is stopped before the activity finishes so it posts no more checks.
			// cancel(true) interrupts its sleep, which ends the loop.
			if (rootTestTask != null
					&& rootTestTask.getStatus() == AsyncTask.Status.RUNNING) {
				rootTestTask.cancel(true);
			}
			Intent intent = new Intent(getActivity(),
					ValidatePolicyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
			getActivity().finish();
		} else {
			// The dialog is built once and reused, so later calls only show it again.
			if (waitDialog == null) {
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setOrientation(LinearLayout.HORIZONTAL);
				ProgressBar bar = new ProgressBar(getActivity());
				layout.addView(bar);

				TextView textView = new TextView(getActivity());
				textView.setGravity(Gravity.CLIP_VERTICAL);
				textView.setText(StringIds2.wait_dialog_message);
				layout.addView(textView);
				waitDialog = new Dialog(getActivity());
				waitDialog.setTitle(StringIds2.wait_dialog_title);
				waitDialog.setContentView(layout);
			}
			waitDialog.show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ipcClient = new MsgRouter(getActivity().getApplicationContext(),
				CsUtils.startLooperHandler());
		// A SandboxServiceStarted message triggers a check right away instead of waiting for the
		// next poll.
		ipcClient.register(SandboxServiceStarted.class, new MsgListener() {
			@Override
			public void onMessage(Msg m) {
				checkPolicy();
			}
		});
	}

    @Override
    public void onResume() {
    	CsLogger.logDebug(tag, "onResume");
        super.onResume();
        checkPolicy();

        // Don't waste time executing the AsyncTask if its already rooted
        if (!rooted) {
            // The loop sleeps 5000 ms between checks and exits only when interrupted, which
            // cancel(true) does. Each check is posted to the UI thread because checkPolicy touches
            // views and starts activities.
            rootTestTask = new AsyncTask() {
				@Override
				protected Object doInBackground(Object... arg0) {
					while (true) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							return null;
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								checkPolicy();
							}
						});
					}
				}
			};
			rootTestTask.execute(getActivity().getApplicationContext());
        }
    }

    @Override
    public void onPause() {
    	CsLogger.logDebug(tag, "onPause");
		// The dialog is dismissed while paused, and the next onResume shows it again if the
		// service is still not connected.
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
    	if (rootTestTask != null && rootTestTask.getStatus() == AsyncTask.Status.RUNNING) {
    		rootTestTask.cancel(true);
    	}
    	super.onPause();
    }

    @Override
    public void onDestroy() {
		CsLogger.logDebug(tag, "onDestroy");
		super.onDestroy();
    	// ipcClient is created in onActivityCreated, so that callback must have run before this
    	// one.
    	ipcClient.stopAll();
    }
}
