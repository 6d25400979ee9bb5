/*
 * Robolectric tests of the management app's first screens. The launcher entry resolves to
 * DelegateActivity2, which opens SplashActivity, whose background signature scan leads to
 * IntroActivity on a first run. RegistrationManager.resolveNextScreen picks the next screen for a
 * given state of Prefs and final policy. UiFixture supplies the application and is closed after
 * each test.
 */
package com.dorbeno.mgmt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.sandbox.AppList;
import com.dorbeno.ui.DelegateActivity2;
import com.dorbeno.ui.IntroActivity;
import com.dorbeno.ui.PasscodeActivity;
import com.dorbeno.ui.ProvisionEndActivity;
import com.dorbeno.ui.SplashActivity;
import com.dorbeno.ui.UiFixture;
import com.dorbeno.ui.frag.SplashFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = UiFixture.App.class)
public class RegistrationManagerTest {

    @After
    public void close() {
        UiFixture.close();
    }

    @Test
    public void firstRunGoesFromTheLauncherThroughTheSplashScanToTheIntro() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(UiFixture.app().getPackageName());
        ResolveInfo entry = UiFixture.app().getPackageManager().resolveActivity(launcher, 0);
        // The launcher entry is an alias: resolution reports DelegateActivity2 as its target
        // activity.
        assertEquals(DelegateActivity2.class.getName(), entry.activityInfo.targetActivity);

        Activity router = UiFixture.open(DelegateActivity2.class, launcher);
        Intent next = shadowOf(router).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        Activity splash = UiFixture.open(SplashActivity.class, next);
        // Waits up to 300 polls of 50 ms for the splash screen to start its next activity, idling
        // between polls.
        for (int i = 0; i < 300 && (next = shadowOf(splash).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);   // the signature scan runs in the background
            UiFixture.idle();
        }
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aRegisteredDeviceWithoutPasscodeIsAskedForOne() {
        // Given an empty Vector of installed conflicts. This state differs from the rooted case
        // below only by the root flag, the rooted_detection setting and the missing passcode.
        ReflectionHelpers.setStaticField(SplashFragment.class, "installedConflicts", new java.util.Vector());
        Prefs.getPrefs().putBoolean("intro_screen_shown", true);
        Prefs.setSpaceId("space1");
        UiFixture.finalPolicy(new DevicePolicy());
        Prefs.getPrefs().putBoolean("eula_agreed_pref", true);

        // Intro shown, space id stored, final policy set and EULA agreed, but no passcode, so the
        // next screen is the passcode one.
        assertEquals(PasscodeActivity.class, resolve());
    }

    @Test
    public void aProvisionedDeviceOpensTheAppGrid() {
        Prefs.setSpaceId("space1");
        UiFixture.finalPolicy(new DevicePolicy());
        // With provisioning over, the space id and a final policy are enough for the app grid; no
        // intro, EULA or passcode flags are set.
        Prefs.setProvisioning(false);

        assertEquals(AppList.class, resolve());
    }

    @Test
    public void aRootedDeviceWhosePolicyOnlyNotifiesIsLetThrough() {
        ReflectionHelpers.setStaticField(SplashFragment.class, "installedConflicts", new java.util.Vector());
        Prefs.getPrefs().putBoolean("intro_screen_shown", true);
        Prefs.getPrefs().putBoolean("is_grandma_root_detection", true);   // the sandbox's root test found root
        Prefs.setSpaceId("space1");
        DevicePolicy policy = new DevicePolicy();
        policy.properties.rooted_detection = "notify";
        UiFixture.finalPolicy(policy);
        Prefs.getPrefs().putBoolean("eula_agreed_pref", true);
        // With a passcode set, root reported and rooted_detection at "notify", resolution goes on
        // to the end of provisioning.
        Prefs.setUserPasscode("1234");

        assertEquals(ProvisionEndActivity.class, resolve());
    }

    private static Class resolve() {
        // A bare Activity stands as the current screen; resolveNextScreen returns the class of the
        // screen to open next.
        Activity current = UiFixture.open(Activity.class, new Intent());
        return RegistrationManager.resolveNextScreen(current, new PolicyServices(UiFixture.app()), true);
    }
}
