/*
 * Starts a background signature scan on view creation, stores its result in the static
 * installedConflicts and drives the screen from that list. updateUi shows a checking state while
 * the list is null and the conflict prompt with the continue button while it has entries, and it
 * moves to the next registration screen once the list is empty. The continue button uninstalls the
 * first listed package through an activity started with request code 444; a success result starts
 * another uninstall while entries remain, and an AppInstallationUpdated message for a removed
 * package drops that package from the list.
 */
package com.dorbeno.ui.frag;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import dorbeno.api.pkg.AppInstallationUpdated;

import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.install.InstallActivityWrapper;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DebugPrefs;

import java.util.List;
import java.util.Vector;

/**
 * Finds installed packages with the dorbeno prefix or the sandbox check whose signatures lack this
 * app's first signature. It offers to uninstall them one at a time and continues once none remain.
 */
public class SplashFragment extends LoggingFragment {
    private static final String TAG = "splash";

    /**
     * Static so hasPendingConflicts can read it without an instance: null while a scan is running,
     * empty when nothing conflicts, and otherwise the package names still to remove.
     */
    static List installedConflicts;
    private MsgRouter ipcClient;
    private AsyncTask<Void, Void, Void> signatureTask;
    private Button continueButton;
    private ImageView logoView;
    private TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds2.fragment_splash, container, false);
        getSherlockActivity().getSupportActionBar().hide();
        // Starting the scan before the views are looked up works because onPostExecute runs on the
        // main thread, which cannot reach it until onCreateView has returned and the view fields
        // are set.
        gatherPackagesSignatures();

        continueButton = (Button) v.findViewById(ViewIds.splash_continue_button);
        logoView = (ImageView) v.findViewById(ViewIds.splash_logo_image);
        statusText = (TextView) v.findViewById(ViewIds.splash_status_text);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                uninstallConflicting();
            }
        });

        // A router left from an earlier view is stopped before a new one replaces it.
        if (null != ipcClient) {
            ipcClient.stopAll();
        }
        ipcClient = new MsgRouter(getActivity());

        ipcClient.register(AppInstallationUpdated.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                final AppInstallationUpdated m = (AppInstallationUpdated) msg;
                // Only removals count: the package is dropped from the list, where a name not in
                // the list is ignored, and InstallActivityWrapper is launched with CLEAR_TOP under
                // the same request code 444.
                if (!m.installed) {
                    installedConflicts.remove(m.package_name);
                    CsLogger.logVerbose(TAG, "sending finish intent");
                    final Intent intent = new Intent(getActivity(), InstallActivityWrapper.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 444);
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUi();
    }

    final void updateUi() {
        // Three states: null shows the logo and a checking message with continue disabled, a
        // non-empty list shows the conflict prompt with continue enabled, and an empty list
        // advances to the next screen.
        if (null != installedConflicts) {
            if (!installedConflicts.isEmpty()) {
                logoView.setVisibility(View.GONE);
                getSherlockActivity().getSupportActionBar().show();
                statusText.setText(StringIds2.splash_conflicting_packages);
                statusText.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.VISIBLE);
                continueButton.setEnabled(true);
            } else {
                RegistrationManager.startNextScreen(getActivity());
            }
        } else {
            logoView.setVisibility(View.VISIBLE);
            getSherlockActivity().getSupportActionBar().hide();
            statusText.setText(StringIds2.splash_checking_packages);
            continueButton.setEnabled(false);
        }
    }

    final void uninstallConflicting() {
        // Always takes the first entry, so the list must be non-empty; onActivityResult checks
        // this before calling.
        String packageId = (String) installedConflicts.get(0);
        startActivityForResult(InstallActivityWrapper.uninstallIntent(getActivity(), packageId, packageId),
                444);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the scan with interruption and stopping the router end both sources of
        // callbacks when the fragment is destroyed.
        if (signatureTask != null) {
            signatureTask.cancel(true);
        }
        if (null != ipcClient) {
            ipcClient.stopAll();
        }
    }


    private void gatherPackagesSignatures() {

        CsLogger.logVerbose(TAG, "gatherPackagesSignatures");
        // Reset to null first so updateUi shows the checking state until the new scan stores its
        // result.
        installedConflicts = null;
        signatureTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void[] params) {
                PackageManager pkgManager = getActivity().getPackageManager();
                PackageInfo ourInfo;
                try {
                    ourInfo = pkgManager.getPackageInfo(getActivity().getApplicationInfo().packageName, PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                    CsLogger.logErrorWithThrowable(TAG, "failed getting mgmt info", e);
                    CsLogger.reportBug(e);
                    // If this app's own package info cannot be read, an empty list is stored, and
                    // updateUi treats that as no conflicts.
                    installedConflicts = new Vector<String>();
                    return null;
                }

                List conflicts = new Vector<String>();
                List<PackageInfo> packageInfoList = pkgManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
                for (PackageInfo packageInfo : packageInfoList) {
                    // Only packages with the dorbeno prefix or recognized as sandbox packages are
                    // examined; each one is a conflict unless one of its signatures equals this
                    // app's first signature.
                    if (CsUtils.matchesDorbenoPrefix(packageInfo.packageName)
                            || CsUtils.isSandboxPackage(packageInfo.packageName)) {
                        boolean match = false;
                        for (Signature installedSignature : packageInfo.signatures) {
                            if (installedSignature.equals(ourInfo.signatures[0])) {
                                match = true;
                            }
                        }
                        if (!match) {
                            CsLogger.logDebug(TAG, String.format("package %s has a conflicting signature", packageInfo.packageName));
                            conflicts.add(packageInfo.packageName);
                        }
                    }
                }
                // The result is stored half a second after the scan ends; an interrupt here is
                // printed and the result is still stored.
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                   e.printStackTrace();  
                }  
                // Assigned only after the whole loop, so readers see either null or the complete
                // list.
                installedConflicts = conflicts;
                return null;
            }

            @Override
            protected final void onPostExecute(Void unused) {
                updateUi();
            }
        };
        signatureTask.execute();
    }

    @Override
    public void onActivityResult(int req, int result, Intent data) {
        if (444 == req) {
            CsLogger.logVerbose(TAG, "uninstall done " + data);
            // RESULT_OK starts another uninstall of the list's first entry if any remain;
            // RESULT_CANCELED only logs, leaving the continue button for another try.
            switch (result) {
                case Activity.RESULT_OK:
                    if (installedConflicts != null && !installedConflicts.isEmpty()) {
                        uninstallConflicting();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    CsLogger.logVerbose(TAG, "canceled" + data);
                    break;
            }
        }
    }

    /**
     * True while the scan is unfinished or conflicts remain; false only after a scan has stored an
     * empty list.
     */
    public static boolean hasPendingConflicts() {
        DebugPrefs.isDebugLoadersEnabled();
        // null means the signature scan has not finished yet
        return (null == installedConflicts || !installedConflicts.isEmpty());
    }
}
