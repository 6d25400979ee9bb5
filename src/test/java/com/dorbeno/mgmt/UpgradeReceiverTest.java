/*
 * Checks that MY_PACKAGE_REPLACED makes the app restart once. With the restart_mgmt flag set, the
 * broadcast starts the MAIN action, clears the flag and leaves the app's state InSandbox. A second
 * replacement, with the flag now clear, starts nothing.
 */
package com.dorbeno.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.policy.PolicyFixture;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeReceiverTest {

    @Test
    public void appRestartsOnceAfterItsUpgrade() {
        PolicyFixture f = new PolicyFixture();
        f.apply(PolicyFixture.policy());
        Prefs.getPrefs().putBoolean("restart_mgmt", true);

        upgraded(f.app);
        assertEquals("dorbeno.action.MAIN", shadowOf(f.app).getNextStartedActivity().getAction());
        assertFalse(Prefs.getPrefs().getBoolean("restart_mgmt", false));
        assertEquals(AppState.InSandbox, CSAAppManager.getAppInfo(f.app.getPackageName()).state);

        upgraded(f.app);
        // Null, because the earlier start was already taken from the queue and no new one was
        // made.
        assertNull(shadowOf(f.app).getNextStartedActivity());
    }

    /**
     * The broadcast is limited to the app's own package; idling the main looper delivers it to the
     * receiver.
     */
    private static void upgraded(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
