/*
 * Opens every management screen once under a parameterized Robolectric runner and checks that a
 * view from its layout is shown. Each row of screens() gives a label, an activity class or null,
 * and a view id. Rows with a null class are started by action instead: the action comes from the
 * label and is resolved through the package manager to the class. Each case installs a final
 * policy through UiFixture, with a failing USB check set up for the policy validation screen only.
 */
package com.dorbeno.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.mgmt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collection;

/**
 * Each management screen opens from the intent that starts it, with the layout it looks up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = UiFixture.App.class)
public class ScreensTest {

    /**
     * The name pattern uses each row's label as the case name in reports.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // A row's label is a screen code, a space and a description; for null-class rows the text
        // after the space is the action itself.
        return Arrays.asList(new Object[][] {
            {"M02 splash", SplashActivity.class, R.id.splash_logo_image},
            {"M03 intro", IntroActivity.class, R.id.intro_pager},
            {"M04 registration", RegistrationActivity.class, R.id.registration_key_field},
            {"M05 dorbeno.android.intent.action.VM_INITIALIZING", null, R.id.k},
            {"M06 fatal errors", HasFatalErrorsActivity.class, R.id.bT},
            {"M07 eula", EulaActivity.class, R.id.T},
            {"M08 passcode", PasscodeActivity.class, R.id.passcode_layout},
            {"M09 forgot passcode", ForgotPasscodeActivity.class, R.id.bf},
            {"M10 reset passcode", ResetPasscodeActivity.class, R.id.aS},
            {"M11 reset device passcode", ResetDevicePasscodeActivity.class, R.id.set_passcode_button},
            {"M12 validate policy", ValidatePolicyActivity.class, R.id.bF},
            {"M13 root test", WaitForRootTestActivity.class, R.id.wait_for_root_test_fragment},
            {"M14 provisioning intro", ProvisioningIntroActivity.class, R.id.continue_button},
            {"M14 welcome back", WelcomeBackProvActivity.class, R.id.continue_button},
            {"M15 google play", GooglePlayInstallWrapperActivity.class, R.id.frame},
            {"M18 loader installs", ProvLoaderIntroActivity.class, R.id.progress_layout},
            {"M18 install updates", InstallUpdatesActivity.class, R.id.progress_layout},
            {"M18 too many apps", TooManyAppErrorActivity.class, R.id.progress_error_message},
            {"M19 csonly", ActivateCsonlyActivity.class, R.id.csonlyProgressBar},
            {"M20 provisioning end", ProvisionEndActivity.class, R.id.provision_status_text},
            {"M21 refresh policy", RefreshPolicyActivity.class, R.id.progress_layout},
            {"M22 logout for update", LogoutForUpdateActivity.class, R.id.bJ},
            {"M23 alerts", AlertActivity.class, R.id.fixButton},
            {"M24 policy", PolicyActivity.class, R.id.policy_menu_list},
            {"M25 configuration wizard", ConfigurationWizardActivity.class, R.id.Y},
            {"M25 anyconnect", AnyConnectIntroActivity.class, 0},
            {"M26 uninstall intro", UninstallIntroActivity.class, R.id.confirmUninstallButton},
            {"M26 uninstall", UninstallIActivity.class, R.id.uninstallProgressBar},
            {"M27 dorbeno.action.WORKSPACE_WIPED", null, R.id.wipe_workspace_button},
            {"M28 legal", LegalActivity.class, R.id.used_libraries_text},
        });
    }

    private final String name;
    private final Class<? extends Activity> screen;
    /**
     * View id 0 means no id from the layout: the activity's content root is checked instead.
     */
    private final int viewId;

    /**
     * The runner calls this once per row, with its three values in their declared order.
     */
    public ScreensTest(String name, Class<? extends Activity> screen, int viewId) {
        this.name = name;
        this.screen = screen;
        this.viewId = viewId;
    }

    @After
    public void close() {
        UiFixture.close();
    }

    @Test
    public void opensWithItsLayout() throws Exception {
        Intent intent;
        Class<? extends Activity> target = screen;
        if (screen == null) {
            // started by action: the manifest's filter picks the screen
            intent = new Intent(name.substring(4));
            // resolveActivity returns null when no filter matches, and the next line then throws,
            // failing the case.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            target = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } else {
            intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        }
        DevicePolicy policy = new DevicePolicy();
        if (name.startsWith("M12")) {
            // a check that fails: USB debugging on, which the policy blocks
            policy.properties.usb_debugging = "block";
            // ADB_ENABLED 1 is the setting the blocked property is checked against, so the
            // validation screen has a failing check to show.
            Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        }
        UiFixture.finalPolicy(policy);
        Activity activity = UiFixture.open(target, intent);
        // android.R.id.content is the content root every activity has, used when the row has no
        // view id.
        View view = viewId == 0 ? activity.findViewById(android.R.id.content) : activity.findViewById(viewId);
        // The label is the failure message, so a failing case names its row.
        assertTrue(name, view.isShown());
    }
}
