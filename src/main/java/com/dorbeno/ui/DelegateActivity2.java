/*
 * Entry activity that decides which screen to show and then finishes itself. Checks run in a fixed
 * order: a sandbox package that fails verification, a pending uninstall, a wiped workspace, then
 * readiness for silent updates outside provisioning; the first match starts its screen and ends
 * routing. Otherwise it decides whether an updates screen is due, asks RegistrationManager for the
 * next screen, swaps in the welcome-back screen in two cases, and starts the result with no
 * transition animation.
 */
package com.dorbeno.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbeno.csshared.CheckApkActivity;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.csshared.WipeManager;
import com.dorbeno.ipc.RebindingConnection;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.ui.frag.UninstallFragment;
import com.dorbeno.util.ApkVerifier;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.LoggingActivity;
import com.dorbeno.util.MgmtUtils;

public class DelegateActivity2 extends LoggingActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean showUpdatesScreen;
        super.onCreate(savedInstanceState);
        // Runs before any routing branch, so the rebinder directory exists whichever screen is
        // started.
        RebindingConnection.ensureRebinderDir(this);
        if (ApkVerifier.isSandboxKidnapped(getApplicationContext())) {
            Intent intent2 = new Intent(getApplicationContext(), CheckApkActivity.class);
            intent2.putExtra("pkg", "com.dorbeno.sandbox");
            startActivity(intent2);
            finish();
        } else if (UninstallFragment.isUninstallMarked(this)) {
            CsLogger.logInfo("DelegateActivity", "uninstalling");
            Intent intent3 = new Intent(this, UninstallIntroActivity.class);
            finish();
            startActivity(intent3);
        } else if (Prefs.isWorkspaceWiped()) {
            System.out.println("DelegateActivity: Workspace is wiped");
            WipeManager.getInstance(getApplicationContext());
            WipeManager.showWipedNotice(this);
            finish();
        } else {
            checkAlternativeLauncher();
            // During provisioning the stored lastupdate value is reset to 0 and the server
            // connection is restarted; a RuntimeException from getInstance or reconnect is logged
            // and routing continues.
            if (Prefs.isProvisioning()) {
                CsLogger.logVerbose("DelegateActivity", "provisioning, wait for final policy");
                Prefs.getPrefs().putLong("lastupdate", 0L);
                try {
                    DorbenoServerService.getInstance().reconnect();
                } catch (RuntimeException re) {
                    CsLogger.logVerboseWithThrowable("DelegateActivity", "DorbenoServerService isn't up", re);
                }
            }
            PolicyServices policyServices = new PolicyServices(getApplicationContext());
            // Outside provisioning, routing waits on the VM_INITIALIZING screen until silent
            // updates are ready. dorbeno.action.MAIN is the intent to continue with.
            if (!Prefs.isProvisioning() && !PolicyServices.isReadyForSilentUpdate(this)) {
                Intent intent4 = new Intent("dorbeno.android.intent.action.VM_INITIALIZING");
                intent4.putExtra("pendingIntent", new Intent("dorbeno.action.MAIN"));
                startActivity(intent4);
                finish();
                return;
            }
            if (!Prefs.isProvisioning()) {
                DebugPrefs.isDebugLoadersEnabled();
                try {
                    intent = getIntent();
                    Bundle bundle = intent.getExtras();
                    boolean hasMandatoryUpdates = policyServices.needsAttention();
                    // Non-mandatory means pending work exists but nothing needs attention, so the
                    // two flags are never both true.
                    boolean hasNonMandatoryUpdates = policyServices.hasPendingWork() && !hasMandatoryUpdates;
                    CsLogger.logDebug("DelegateActivity", "hasNonMandatoryUpdates - " + hasNonMandatoryUpdates, new Object[0]);
                    if (hasMandatoryUpdates) {
                        showUpdatesScreen = true;
                    } else if (hasNonMandatoryUpdates) {
                        // The screen is offered only on a pass whose intent lacks the
                        // userNotNowedUpdates key.
                        boolean showNonMandatoryScreen = bundle == null || !bundle.containsKey("userNotNowedUpdates");
                        boolean policyAllowsLogin = PolicyClient.getInstance().doesPolicyStatusAllowLogin();
                        if (showNonMandatoryScreen && policyAllowsLogin) {
                            // The key is set on this activity's own intent before it is handed to
                            // requestAuthIfNeeded; if that intent comes back here,
                            // showNonMandatoryScreen is false.
                            intent.putExtra("userNotNowedUpdates", true);
                            CsLogger.logVerbose("DelegateActivity", "non mandatory updates - lock sandbox");
                            SandboxServiceClient.lockSandbox(this);
                            SandboxServiceClient.requestAuthIfNeeded(this, intent, false);
                            finish();
                            return;
                        }
                        // Defaults to true when the key is missing, so the updates screen shows
                        // only if the extra is present and false: missing gives !true = false,
                        // true gives false, false gives true.
                        showUpdatesScreen = !intent.getBooleanExtra("userNotNowedUpdates", true);
                    } else {
                        showUpdatesScreen = false;
                    }
                } catch (Exception e) {
                    CsLogger.logErrorWithThrowable("DelegateActivity", "failed routing to AuthActivity for updates", e);
                    showUpdatesScreen = false;
                }
            } else {
                showUpdatesScreen = false;
            }
            CsLogger.logDebug("DelegateActivity", "showUpdates? - " + showUpdatesScreen, new Object[0]);
            Class nextScreenClass = RegistrationManager.resolveNextScreen(this, policyServices, showUpdatesScreen);
            boolean isFromProv = RegistrationManager.isProvIntroShown();
            Intent intent2;
            // GooglePlayInstallWrapperActivity always becomes the welcome-back screen;
            // ProvLoaderIntroActivity does so only when the provisioning intro has been shown, and
            // is otherwise started as resolved.
            if (nextScreenClass.equals(GooglePlayInstallWrapperActivity.class) || (nextScreenClass.equals(ProvLoaderIntroActivity.class) && isFromProv)) {
                CsLogger.logVerbose("DelegateActivity", "starting welcome screen");
                intent2 = new Intent(this, WelcomeBackProvActivity.class);
            } else {
                CsLogger.logVerbose("DelegateActivity", "returning to current screen");
                intent2 = new Intent(this, nextScreenClass);
            }
            // AppList goes through authentication and is started directly only when requestAuthIfNeeded
            // returns false.
            if (!intent2.getComponent().getClassName().equals("com.dorbeno.sandbox.AppList") || !SandboxServiceClient.requestAuthIfNeeded(this, intent2, false)) {
                startActivity(intent2);
            }
            finish();
            // Zero resources for both enter and exit disable the transition animation.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Disables LauncherActivity in the management package when the intent carries the exact string
     * extra true and the alternative launcher package is installed; a missing package ends quietly
     * and other errors are logged.
     */
    private void checkAlternativeLauncher() {
        try {
            String stringExtra = getIntent().getStringExtra("dorbeno.mgmt.REMOVE_LAUNCHER");
            if ("true".equals(stringExtra)) {
                // Throws NameNotFoundException when the alternative launcher is not installed
                getApplicationContext().getPackageManager().getPackageInfo("com.dorbeno.useo", 0);
                CsLogger.logInfo("DelegateActivity", "alternative launcher found. removing Workspace launcher");
                ComponentName alternativeLauncherComponentName = new ComponentName(MgmtUtils.getMgmtPackageName(), "com.dorbeno.ui.LauncherActivity");
                PackageManager packageManager = getApplicationContext().getPackageManager();
                // 2 is COMPONENT_ENABLED_STATE_DISABLED and 1 is DONT_KILL_APP, so the component
                // is disabled without stopping the app.
                packageManager.setComponentEnabledSetting(alternativeLauncherComponentName, 2, 1);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e2) {
            CsLogger.logErrorWithThrowable("DelegateActivity", "checkAlternativeLauncher failed", e2);
        }
    }
}
