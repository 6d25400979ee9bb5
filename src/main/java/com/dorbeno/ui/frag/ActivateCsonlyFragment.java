/*
 * Runs an activation step that turns on csonly mode and then waits until policy packages and
 * system packages are dealt with. It sends a ToggleCsonly request, then calls checkFinish after
 * each CsonlyActivated or PackageUnstopped message and after each 10-second background poll. The
 * first check loads the package list and the step total on a worker thread. Later checks count
 * what is left, update the progress bar, and start a single boot-complete pass over system
 * packages once no non-self-sufficient package remains. The static CsonlyUtils.lastCheckMillis
 * timestamp is shared across checks and lets a stalled step time out to the next registration
 * screen.
 */
package com.dorbeno.ui.frag;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import dorbeno.api.loader.CsonlyActivated;
import dorbeno.api.loader.PackageUnstopped;
import dorbeno.api.loader.ToggleCsonly;
import dorbeno.api.pkg.UnstopFinished;

import com.dorbeno.activation.CsonlyUtils;
import com.dorbeno.activation.LoaderManager;
import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.BootUtils;
import com.dorbeno.util.CsLogger;

import java.util.List;

public class ActivateCsonlyFragment extends LoggingFragment {
    /**
     * Null until the background loader fills it; checkFinish uses null to mean the list still has
     * to be loaded.
     */
    List csonlyList;
    ProgressBar progressBar;
    TextView progressText;
    int totalCount;
    private AsyncTask<Void, Void, Void> checkTask;
    private MsgRouter messenger;
    /**
     * Set when the boot-complete pass over system packages has been launched; it is reset for each
     * created view, so the pass runs at most once per view.
     */
    private boolean unstopStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(LayoutIds2.activateCsonlyFragment, container, false);
        this.progressBar = (ProgressBar) layoutView.findViewById(ViewIds.csonlyProgressBar);
        this.progressText = (TextView) layoutView.findViewById(ViewIds.csonlyProgressText);
        this.unstopStarted = false;
        // A negative value means no start time has been recorded; the staleness check depends on
        // this timestamp, and the CsonlyActivated listener moves it forward.
        if (CsonlyUtils.lastCheckMillis < 0) {
            CsonlyUtils.lastCheckMillis = System.currentTimeMillis();
        }

        this.messenger = new MsgRouter(getActivity().getApplicationContext());
        this.messenger.register(CsonlyActivated.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                // Each activation report resets the timer before re-checking, so ongoing progress
                // keeps the screen from timing out.
                CsonlyUtils.lastCheckMillis = System.currentTimeMillis();
                checkFinish();
            }
        });
        this.messenger.register(PackageUnstopped.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                checkFinish();
            }
        });
        // Requests csonly mode, then checks once right away so the package list starts loading
        // without waiting for a message or a poll.
        ToggleCsonly message = new ToggleCsonly();
        message.csonlyOn = true;
        MsgHandler.send(getActivity(), message);
        checkFinish();
        return layoutView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.messenger != null) {
            this.messenger.stopAll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the list makes the next checkFinish reload the packages and recompute
        // totalCount.
        this.csonlyList = null;
        if (this.checkTask != null) {
            // The earlier chain is cancelled first so that only one polling chain runs.
            this.checkTask.cancel(true);
        }
        startCheckTask();
    }

    // Re-checks every 10 seconds, then schedules the next check.
    final void startCheckTask() {
        this.checkTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void... params) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    // cancel(true) interrupts this sleep, and returning here skips the
                    // rescheduling below, which ends the chain.
                    return null;
                }
                if (!isCancelled()) {
                    // checkFinish runs here off the main thread, which is why updateProgress posts
                    // its view changes to the UI thread.
                    checkFinish();
                }
                startCheckTask();
                return null;
            }
        };
        this.checkTask.execute(new Void[0]);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.checkTask != null) {
            this.checkTask.cancel(true);
        }
    }

    /**
     * Returns true once it has started the next screen or the fragment has no activity, and false
     * while still waiting. With no list yet, it shows an empty progress bar and loads packages in
     * the background; otherwise it compares the remaining counts against totalCount.
     */
    final boolean checkFinish() {
        CsLogger.logVerbose("activate.csonly.frag", "checkFinish " + CsonlyUtils.lastCheckMillis);
        Activity activity = getActivity();
        if (activity != null) {
            if (CsonlyUtils.isCheckStale()) {
                CsLogger.logVerbose("activate.csonly.frag", "ActivateCsonly timed out");
                RegistrationManager.startNextScreen(activity);
                return true;
            } else {
                if (this.csonlyList == null) {
                    updateProgress(0, 0);
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            // Several checks can each start a loader before the first one
                            // finishes; locking on the class runs them one at a time.
                            synchronized (ActivateCsonlyFragment.class) {
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    csonlyList =
                                        PackageManagerBase.get().getPackagesInfo(PolicyClient.getFinalPolicyPackages(),
                                                                                 false, false);
                                    LoaderManager.getInstance();
                                    int size = LoaderManager.findNonSelfSufficient(csonlyList).size();
                                    // The step total is the listed system packages plus the
                                    // non-self-sufficient packages; for example, 3 system and 2
                                    // policy packages give 5 steps.
                                    totalCount = BootUtils.getSystemPackages(activity).size() + size;
                                }
                            }
                        }
                    }).start();
                } else {
                    LoaderManager.getInstance();
                    List issues =
                        LoaderManager.findNonSelfSufficient(this.csonlyList);
                    int csonlyLeft = issues.size();

                    List<String> unstopPackages = BootUtils.getSystemPackages(activity);
                    int unstopLeft = unstopPackages.size();
                    CsLogger.logVerboseFormatted("activate.csonly.frag", "csonly left - %d, unstop left - %d",
                                                 Integer.valueOf(csonlyLeft), Integer.valueOf(unstopLeft));
                    // For example, with totalCount 5, one csonly package and two unstop packages
                    // left, the bar shows 2 of 5.
                    updateProgress(this.totalCount, csonlyLeft + unstopLeft);

                    // Unstopping starts only after every policy package is self-sufficient, and
                    // the flag keeps it from starting twice.
                    if (!this.unstopStarted && csonlyLeft == 0) {
                        this.unstopStarted = true;
                        final Context appContext = activity.getApplicationContext();
                        final List<String> list = BootUtils.getSystemPackages(appContext);
                        // With an empty list no thread starts, but unstopStarted is already set,
                        // so the finish test below can pass in this same call.
                        if (!list.isEmpty()) {
                            new Thread() {
                                @Override
                                public final void run() {
                                    for (String packageUnstopping : list) {
                                        CsLogger.logVerbose("activate.csonly.frag", "unstopping " + packageUnstopping);
                                        BootUtils.sendBootComplete(appContext,
                                                                   packageUnstopping, true, true);
                                        PackageUnstopped pack = new PackageUnstopped();
                                        pack.packageName = packageUnstopping;
                                        // Each PackageUnstopped message reaches the listener
                                        // registered in onCreateView, which reruns checkFinish so
                                        // the progress updates per package.
                                        MsgHandler.send(appContext, pack);
                                    }
                                    // The fragment may have been detached while the loop ran, so
                                    // the final message is sent only if it still has an activity.
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        MsgHandler.send(activity, new UnstopFinished());
                                    }
                                }
                            }.start();
                        }
                    }

                    // Finishing needs both the pass to have started and getSystemPackages to
                    // return an empty list.
                    if (this.unstopStarted && unstopLeft == 0) {
                        CsLogger.logVerbose("activate.csonly.frag", "ActivateCsonly finished successfully");
                        RegistrationManager.startNextScreen(activity);
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Can be called from worker threads, so every view change is posted to the UI thread.
     */
    private void updateProgress(final int total, final int left) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // A total of 0 is the loading state set by the first check; the text is hidden
                // instead of showing 0/0.
                if (total == 0) {
                    ActivateCsonlyFragment.this.progressText.setVisibility(View.INVISIBLE);
                } else {
                    ActivateCsonlyFragment.this.progressText.setVisibility(View.VISIBLE);
                    // For example, total 5 with 3 left gives finished 2, so the bar reads 2 of 5.
                    int finished = total - left;
                    ActivateCsonlyFragment.this.progressBar.setMax(total);
                    ActivateCsonlyFragment.this.progressBar.setProgress(finished);
                    ActivateCsonlyFragment.this.progressText.setText(String.format(getString(StringIds2.csonlyProgressFormat), new Object[]{Integer.valueOf(finished), Integer.valueOf(total)}));
                    CsLogger.logVerboseFormatted("activate.csonly.frag", "update progress %d/%d", Integer.valueOf(finished), Integer.valueOf(total));
                }
            }
        });
    }
}
