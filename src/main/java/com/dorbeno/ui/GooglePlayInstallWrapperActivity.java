package com.dorbeno.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.AppAction;
import com.dorbeno.mgmt.AppActionState;
import com.dorbeno.mgmt.InstallationManager;
import com.dorbeno.mgmt.LayoutIds;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.install.InstallActivityWrapper;
import com.dorbeno.ui.frag.AwaitingInstallFragment;
import com.dorbeno.ui.frag.AppDetailsFragment;
import com.dorbeno.ui.frag.InstallStartFragment;
import com.dorbeno.ui.frag.InstallPromptFragment;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.InstallBroadcastReceiver;

/**
 * this activity is shown for google play apps installation. only shows fragments
 */
public class GooglePlayInstallWrapperActivity extends PolicyAwareActivity {

    /**
     * True only between onStart and onStop. While false, setShownFragment does nothing, so state
     * changes that arrive in the background are shown at the next onStart.
     */
    private boolean mIsShown;
    /**
     * Created in onCreate and unregistered in onDestroy, so install broadcasts are still heard
     * while the activity is stopped.
     */
    private InstallBroadcastReceiver mReceiver;

    // *******   lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the receiver exists, so the activity is registered with the installation
        // manager before any install broadcast can reach it.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_install_activity_wrapper);
        // register this activity with the installation manager
        InstallationManager.getOrCreateInstance(getApplicationContext()).setActivity(this);

        //creating receiver to know when application is installed
        mReceiver = new InstallBroadcastReceiver() {

            @Override
            protected void onPackageChanged(String packageName,
                                            boolean sandboxGotData,
                                            boolean packageWasRemoved) {
                // Only changes flagged with sandboxGotData are handled. packageWasRemoved is never
                // consulted here.
                if (sandboxGotData) {
                    AppAction app = InstallationManager.getInstance().getCurrentApp();
                    CsLogger.logVerbose("GooglePlayInstallWrapperActivity",
                            "application installed = " + packageName);
                    // With no current app there is nothing being installed, so the broadcast is
                    // ignored.
                    if (app != null) {
                        //checking that the installed package is the current app
                        if (app.appPolicy.package_name.equals(packageName)) {
                            //install is done
                            CsLogger.logVerbose("GooglePlayInstallWrapperActivity", "current app succesfully installed");
                            InstallationManager.getInstance().showAppInstalledScreen();
                        }
                    }
                }
            }
        };
        // Paired with unregister in onDestroy.
        mReceiver.register(this);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            mReceiver.unregister();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsShown = true;
        // Runs on every start so the fragment matches any state change made while the activity was
        // stopped.
        setShownFragment();
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsShown = false;
    }

    /**
     * sets the correct fragment as shown, according to the state of the current app.
     * does nothing while the activity is not shown
     */
    private void setShownFragment() {
        CsLogger.logVerbose("GooglePlayInstallWrapperActivity", "setShownFragment mIsShown: " + mIsShown);

        if (mIsShown) {
            LoggingFragment newFragment = null;

            AppAction app = InstallationManager.getInstance().getCurrentApp();
            // A null current app means nothing is left to install, so the flow leaves this screen
            // instead of showing a fragment.
            if (app == null) {
                // no more apps to install
                RegistrationManager.startNextScreen(this);
            } else {
                // Each state gets a new fragment instance. The previous one is found by tag and
                // replaced.
                switch (app.state) {
                    case Required:
                        newFragment = new InstallStartFragment();
                        CsLogger.logVerbose("GooglePlayInstallWrapperActivity", "showing installtion start");
                        break;
                    case Ongoing:
                        newFragment = new AwaitingInstallFragment();
                        CsLogger.logVerbose("GooglePlayInstallWrapperActivity", "showing installtion onGoing");
                        break;
                    case Failed:
                        newFragment = new AppDetailsFragment();
                        CsLogger.logVerbose("GooglePlayInstallWrapperActivity", "showing Failed");
                        break;
                    case Done:
                        newFragment = new InstallPromptFragment();
                        CsLogger.logVerbose("GooglePlayInstallWrapperActivity", "showing installation done");
                        break;
                }
                // Finds Fragment with tag
                Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("displayed_fragmnet_tag");
                // Begins transaction
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Set fragment with tag
                transaction.add(ViewIds.frame, newFragment, "displayed_fragmnet_tag");
                // removes the previously shown fragment if found
                if (oldFragment != null) {
                    // Add and remove share one transaction, so the frame never holds both
                    // fragments, or neither, between commits.
                    transaction.remove(oldFragment);
                }
                // Commits transaction
                transaction.commit();

            }
        }
    }

    /**
     * shows the correct fragment, according to the current state
     */
    public void refreshShownFragment() {
        // Obeys the same mIsShown check, so calls made while stopped take effect only at the next
        // onStart.
        setShownFragment();
    }

    /**
     * called when the app is shown and install broadcast is received
     */
    public void onInstalledWhileShown() {
        CsLogger.logVerbose("GooglePlayInstallWrapperActivity",
                "Application installed while wrapper activity is still alive. switching fragments");
        setShownFragment();
    }

    /**
     * the app is installed. we should move to the next app, or if all app are installed -
     * go to the next screen in the flow
     */
    public void onAppInstalled() {
        CsLogger.logVerbose("GooglePlayInstallWrapperActivity", "onAppInstalled");
        //closing current install activity wrapper
        startActivity(InstallActivityWrapper.finishIntent(this));

        // The list is read after refresh, so the emptiness check sees the refreshed state.
        InstallationManager.getInstance().refresh();
        if (InstallationManager.getInstance().getApps().isEmpty()) {
            CsLogger.logVerbose("GooglePlayInstallWrapperActivity", "no more google apps to install");
            RegistrationManager.startNextScreen(this);
        } else {
            CsLogger.logVerbose("GooglePlayInstallWrapperActivity", "refreshing UI");
            setShownFragment();
        }
    }

    @Override
    protected void setWithPolicy() {
        // The base call shows the toast and notifies fragments before the install state is checked
        // here.
        super.setWithPolicy();
        AppAction currentApp = InstallationManager.getInstance().getCurrentApp();
        if (currentApp != null && currentApp.state == AppActionState.Required) {
            // ui is still showing the install/no install dialog
            InstallationManager.getInstance().refresh();
            // A new policy can leave nothing to install, and then the flow moves to the next
            // screen.
            if (InstallationManager.getInstance().getCurrentApp() == null) {
                CsLogger.logVerbose("GooglePlayInstallWrapperActivity", "no more apps to install");
                RegistrationManager.startNextScreen(this);
            }
            setShownFragment();
        }

    }

}
