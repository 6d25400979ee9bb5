/*
 * Shows a waiting panel, one of two error panels, or nothing, chosen by an integer state. The
 * state comes first from the progressState XML attribute, or -1 if it is absent, and later from
 * setState. updateView hides all three panels and shows the one that matches, reporting some
 * errors through ErrorReporter. startTimer runs a background loop that, every 60 seconds until
 * cancelled, switches to a network or timeout error on the UI thread and asks the listener to
 * refresh. A MsgRouter is created on attach and stopped on detach.
 */
package com.dorbeno.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.AttrIds;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.net.NetworkReceiver;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.util.CsLogger;

public class ProgressLayout extends LinearLayout {
    private View waitingView;
    private View errorView;
    private View loaderErrorView;
    /**
     * Panel selector: -1 hidden; 0, 4 and 6 waiting, each with its own status text; 2 loader
     * error; 3 timeout; 5 no network; 7 too many apps. Any other value, including 1, makes
     * updateView throw.
     */
    private int state;
    private TextView titleText;
    private TextView statusText;
    private TextView messageText;
    AppsRefreshListener listener;
    private AsyncTask timerTask;
    MsgRouter ipcClient;
    /**
     * Name of the operation in progress, added to the timeout error report.
     */
    String operation = "not set";

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds2.progress_layout, this);
        if (!isInEditMode()) {
            waitingView = findViewById(ViewIds.progress_waiting);
            errorView = findViewById(ViewIds.progress_error);
            loaderErrorView = findViewById(ViewIds.loader_error);
            titleText = (TextView)findViewById(ViewIds.loader_error_title);
            statusText = (TextView)findViewById(ViewIds.progress_status);
            messageText = (TextView)findViewById(ViewIds.progress_error_message);
            statusText.setText(StringIds2.waiting_for_downloads);
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {AttrIds.progressState});
            this.state = a.getInt(0, -1);
            a.recycle();
            updateView();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // A new router is made on every attach and stopped in onDetachedFromWindow.
            ipcClient = new MsgRouter(getContext(), null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            ipcClient.stopAll();
        }
    }

    private void updateView() {
        CsLogger.logVerbose("ProgressLayout", "onStateChanged, state = " + state);
        // Every panel is reset first, so at most one is visible afterwards. The error panels are
        // hidden with INVISIBLE and keep their space, while the waiting panel uses GONE.
        waitingView.setVisibility(View.GONE);
        errorView.setVisibility(View.INVISIBLE);
        loaderErrorView.setVisibility(View.INVISIBLE);
        switch (state) {
            case 0:
                CsLogger.logVerbose("ProgressLayout", "showing waiting for downloads progressBar");
                waitingView.setVisibility(View.VISIBLE);
                break;
            case 2:
                CsLogger.logVerbose("ProgressLayout", "showing error message due to loader error");
                loaderErrorView.setVisibility(View.VISIBLE);
                break;
            case 3:
                CsLogger.logVerbose("ProgressLayout", "showing error message due to timeout");
                // Errors are reported each time they are shown, so setting the same error state
                // twice reports it twice.
                ErrorReporter.reportError((Activity)getContext(), "ProgressLayout", "timeout while waiting for loaders", 1403);
                errorView.setVisibility(View.VISIBLE);
                ((TextView)errorView.findViewById(ViewIds.progress_error_message)).setText(StringIds2.timeout_error);
                break;
            case 4:
                CsLogger.logVerbose("ProgressLayout", "showing sandbox init ");
                waitingView.setVisibility(View.VISIBLE);
                statusText.setText(StringIds2.sandbox_init);
                break;
            case 6:
                CsLogger.logVerbose("ProgressLayout", "showing waiting for policy refresh ");
                waitingView.setVisibility(View.VISIBLE);
                statusText.setText(StringIds2.waiting_for_policy);
                break;
            case 5:
                // State 5 leaves the error message text unchanged, so it keeps the text from the
                // previous error or from the layout.
                ErrorReporter.reportError((Activity)getContext(), "ProgressLayout", "trying to reconnect with no connectivity", 1402);
                errorView.setVisibility(View.VISIBLE);
                break;
            case 7:
                CsLogger.logVerbose("ProgressLayout", "showing error message due to transaction too large");
                ErrorReporter.reportError((Activity)getContext(), "ProgressLayout", "too many installed apps", 1406);
                errorView.setVisibility(View.VISIBLE);
                ((TextView)errorView.findViewById(ViewIds.progress_error_message)).setText(StringIds2.too_many_apps_error);
                break;
            case -1:
                break;
            default:
                throw new RuntimeException("wrong value for attribute progress state - only 0, 1, 2 are allowed");
        }
    }

    public final boolean hasError() {
        // The waiting states 0, 4 and 6 and the hidden state -1 count as no error.
        final boolean hasError = state == 3 || state == 5
                || state == 2 || state == 7;
        CsLogger.logVerbose("ProgressLayout", "has error = " + hasError + ", state =" + state);
        return hasError;
    }

    public final void setState(int state) {

        this.state = state;

        StringBuilder message = new StringBuilder();

        message.append("state=");

        // This switch only builds the log text; the panel change happens in updateView.
        switch (state) {
            case 0:
                message.append("Waiting");
                break;
            case 2:
                message.append("Loader error");
                break;
            case 3:
                message.append("Timeout error");
                break;
            case 4:
                message.append("Waiting VM init");
                break;
            case 5:
                message.append("Network error");
                break;
            case 7:
                message.append("Too many apps error");
                break;
            case -1:
                message.append("Hidden");
                break;
            default:
                message.append("Unknown");
        }

        CsLogger.logVerbose("ProgressLayout", message.toString());

        updateView();
    }

    public final void startTimer() {
        // Any running timer is cancelled first, so only one loop fires at a time.
        stopTimer();
        timerTask = new AsyncTask() {
            protected Object doInBackground(Object[] params) {
                return waitForTimeout();
            }

            private Object waitForTimeout() {
                // The loop has no exit of its own: after each 60-second sleep it posts a timeout
                // to the UI thread and sleeps again. Only an interrupt, from cancel(true) in
                // stopTimer, makes it return.
                while (true) {
                    try {
                        Thread.sleep(60000L);
                    } catch (InterruptedException e) {
                        return null;
                    }
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        public final void run() {
                            CsLogger.logVerbose("ProgressLayout", "timer timed out while waiting ");
                            CsLogger.logVerbose("ProgressLayout", "onTimeout");
                            // With no network the state becomes 5. Otherwise the timeout is
                            // reported with the operation name and the state becomes 3. Either way
                            // the listener, if set, is asked to refresh.
                            if (!NetworkReceiver.isNetworkAvailable((Activity)getContext())) {
                                setState(5);
                                if (listener!= null) {
                                    listener.refresh();
                                }

                            } else {
                                ErrorReporter.reportError((Activity)getContext(), "ProgressLayout",
                                        "timeout while performing " + operation, 2002);
                                setState(3);
                                if (listener!= null) {
                                    listener.refresh();
                                }

                            }
                        }
                    });
                }
            }
        };
        // Runs on the shared thread pool rather than the default serial executor; doInBackground
        // ignores the context passed in.
        timerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((Activity)getContext()).getApplicationContext());
    }

    public final void stopTimer() {
        // A task that has finished or has not started is left alone; a running one is interrupted,
        // which ends its sleep loop.
        if (timerTask != null && timerTask.getStatus() == AsyncTask.Status.RUNNING) {
            timerTask.cancel(true);
        }
    }

    public final void setListener(AppsRefreshListener listener) {
        this.listener = listener;
    }

    public final void setMessage(String message) {
        messageText.setText(message);
    }

    public final void setTitle(String title) {
        titleText.setText(title);
    }

    public final void setOperation(String operation) {
        this.operation = operation;
    }
}
