/*
 * Opens the screens whose buttons or start reconnect the backend session, with a NetFixture built
 * by registered() before each test and stopped after it. Tests seed a final policy and app states
 * through UiFixture and CSAAppManager, open a screen, click or wait, and then read the
 * authenticate request the backend got through f.await. They also check what the screen left in
 * the app states and which screen it started next.
 */
package com.dorbeno.ui;

import static com.dorbeno.policy.PolicyFixture.policy;
import static com.dorbeno.policy.PolicyFixture.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.mgmt.R;
import com.dorbeno.net.NetFixture;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.frag.SplashFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Vector;

/**
 * The screens that reconnect the backend session, against the stand-in backend: the registered
 * device's session is the one the program started.
 */
@RunWith(NetFixture.Runner.class)
@Config(application = UiFixture.App.class)
public class SessionScreensTest {
    /**
     * Built fresh before each test, so requests seen in one test do not reach the next.
     */
    private NetFixture f;

    @Before
    public void registered() {
        f = new NetFixture().registered();
    }

    @After
    public void close() {
        UiFixture.close();
        f.stop();
    }

    private static Activity open(Class<? extends Activity> screen) {
        return UiFixture.open(screen, new Intent(UiFixture.app(), screen));
    }

    /** A mandatory app that failed and an optional one that was skipped. */
    private static void failedAndSkipped() {
        UiFixture.finalPolicy(policy(rule("com.ex.must", "add", true, "market"), rule("com.ex.may", "add", false, "market")));
        // Failed and skipped states are set for both policy apps, so both the fatal reset and the
        // alert screen have one of each to clear.
        CSAAppManager.setPackageState("com.ex.must", AppState.InstallFailed);
        CSAAppManager.setPackageState("com.ex.may", AppState.AppSkipped);
    }

    @Test
    public void fatalErrorsResetClearsTheAppStatesReconnectsAndMovesOn() {
        failedAndSkipped();
        // the splash scan found nothing and the intro was shown: the flow goes on to the EULA
        ReflectionHelpers.setStaticField(SplashFragment.class, "installedConflicts", new Vector<String>());
        Prefs.getPrefs().putBoolean("intro_screen_shown", true);
        Activity screen = open(HasFatalErrorsActivity.class);
        screen.findViewById(R.id.bT).performClick();
        assertTrue(CSAAppManager.getFatals().isEmpty());
        // The reset keeps the skipped app's record but sets it back to Invalid.
        assertEquals(AppState.Invalid, CSAAppManager.getAppInfo("com.ex.may").state);
        // The authenticate request must carry the username of the device that registered() set up.
        assertEquals("space1", f.await("authenticate").get("username"));
        assertTrue(screen.isFinishing());
        assertEquals(EulaActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alertsShowSkippedAndFailedAppsAndFixClearsAndReconnects() {
        failedAndSkipped();
        Activity screen = open(AlertActivity.class);
        assertTrue(screen.findViewById(R.id.skippedContainer).isShown());
        assertTrue(screen.findViewById(R.id.unresolvedContainer).isShown());

        screen.findViewById(R.id.fixButton).performClick();
        // The fix clears every app record, not only those in a failing state.
        assertTrue(CSAAppManager.getAllInfos().isEmpty());
        assertNotNull(f.await("authenticate"));
        assertTrue(screen.isFinishing());
        assertNotNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void expiredPolicyIsRefreshedFromTheBackendThenTheFlowGoesOn() {
        DevicePolicy expired = new DevicePolicy();
        // policy_expiration_days 0 makes the policy expired as soon as the screen reads it, which
        // makes the screen contact the backend.
        expired.properties.policy_expiration_days = 0;
        UiFixture.finalPolicy(expired);
        Activity screen = open(RefreshPolicyActivity.class);
        assertEquals("space1", f.await("authenticate").get("username"));   // the session is renewed
        // The screen stays open while the new policy is pending.
        assertFalse(screen.isFinishing());
        DevicePolicy fresh = new DevicePolicy();
        fresh.policy_name = "corp";
        fresh.properties.policy_expiration_days = 30;
        UiFixture.finalPolicy(fresh);   // the backend's new policy, as the session stores it
        // f.until gives true once the screen is finishing, which happens only after a policy with
        // 30 days is stored.
        assertTrue(f.until(() -> screen.isFinishing()));
        assertNotNull(shadowOf(screen).getNextStartedActivity());
    }
}
