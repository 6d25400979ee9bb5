/*
 * Checks how CSAAppManager keeps package states under policy rules: one package's rule carries
 * true and the other's false, states are set with setPackageState, and a MsgRouter listener
 * gathers the AppStateChanged and InstallErrorMsg messages after the main looper runs.
 */
package com.dorbeno.state;

import static com.dorbeno.policy.PolicyFixture.policy;
import static com.dorbeno.policy.PolicyFixture.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.policy.PolicyFixture;

import dorbeno.api.pkg.AppStateChanged;
import dorbeno.api.pkg.InstallErrorMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CSAAppManagerTest {

    @Test
    public void statesAreKeptByMandatoryRulesAndAnnounced() {
        PolicyFixture f = new PolicyFixture();
        f.apply(policy(rule("com.ex.must", "add", true, "market"), rule("com.ex.may", "add", false, "market")));
        final List<Msg> received = new ArrayList<Msg>();
        MsgListener collect = new MsgListener() {
            public void onMessage(Msg msg) {
                received.add(msg);
            }
        };
        MsgRouter router = new MsgRouter(f.app);
        router.register(AppStateChanged.class, collect);
        router.register(InstallErrorMsg.class, collect);

        // For the optional package a failure is expected to be kept as InstallSkipped, and an
        // InstallErrorMsg is expected as the first message.
        CSAAppManager.setPackageState("com.ex.may", AppState.InstallFailed);
        // The mandatory package cannot be skipped: it is expected as InstallFailed and listed by
        // getFatals.
        CSAAppManager.setPackageState("com.ex.must", AppState.InstallSkipped);
        CSAAppManager.setPackageState("com.ex.must", AppState.InSandbox);   // a failure stays until cleared
        // Announcements reach the listener only as the main looper runs, so the list is read after
        // this.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AppState.InstallSkipped, CSAAppManager.getAppInfo("com.ex.may").state);
        assertEquals(AppState.InstallFailed, CSAAppManager.getAppInfo("com.ex.must").state);
        assertEquals(Arrays.asList("com.ex.must"), CSAAppManager.getFatals());
        InstallErrorMsg error = (InstallErrorMsg) received.get(0);
        assertEquals("com.ex.may", error.packageName);
        assertEquals("install_error", error.reason);
        // While a mandatory failure stands, the last announcement is expected to report alerts.
        assertTrue(((AppStateChanged) received.get(received.size() - 1)).hasAlerts);

        CSAAppManager.clearPackage("com.ex.must");
        assertEquals(AppState.Invalid, CSAAppManager.getAppInfo("com.ex.must").state);
        // Unregisters the listener so it collects nothing after this test.
        router.stopAll();
    }
}
