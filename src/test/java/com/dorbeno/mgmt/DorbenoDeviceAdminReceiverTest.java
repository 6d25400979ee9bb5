/*
 * Checks how DorbenoDeviceAdminReceiver answers failed device passwords under a policy's max_tries
 * and max_tries_action. Failures below the limit send nothing, and the failure that reaches it
 * sends a LoginAttemptFailed asking for a wipe. With the "lock" action, a further failure sends a
 * SandboxAdminLock followed by a LoginAttemptFailed without the wipe. Both message types reach the
 * test through one MsgRouter listener that appends to one list, so the order received is the order
 * sent.
 */
package com.dorbeno.mgmt;

import static com.dorbeno.policy.PolicyFixture.policy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.policy.PolicyFixture;

import dorbeno.api.app.LoginAttemptFailed;
import dorbeno.api.sandbox.SandboxAdminLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DorbenoDeviceAdminReceiverTest {
    private final List<Msg> received = new ArrayList<Msg>();
    private PolicyFixture f;

    @Test
    public void failedPasswordsPastMaxTriesLockOrWipe() {
        f = new PolicyFixture();
        MsgRouter router = new MsgRouter(f.app);
        MsgListener collect = new MsgListener() {
            public void onMessage(Msg msg) {
                received.add(msg);
            }
        };
        router.register(LoginAttemptFailed.class, collect);
        router.register(SandboxAdminLock.class, collect);

        DevicePolicy policy = policy();
        policy.properties.max_tries = 3;
        policy.properties.max_tries_action = "wipe";
        f.apply(policy);
        // The failure count is static and outlives earlier tests in the JVM, so it is zeroed
        // before counting starts.
        DorbenoDeviceAdminReceiver.failedPasswordCount = 0;
        passwordFailed();
        passwordFailed();
        assertTrue(received.isEmpty());
        passwordFailed();
        assertTrue(((LoginAttemptFailed) received.get(0)).doWipe);

        // The count is not reset here: the test expects the fourth failure, already past the limit
        // of 3, to act at once with the new action.
        policy.properties.max_tries_action = "lock";
        f.apply(policy);
        received.clear();
        passwordFailed();
        assertTrue(received.get(0) instanceof SandboxAdminLock);
        assertFalse(((LoginAttemptFailed) received.get(1)).doWipe);
        assertEquals(2, received.size());
        router.stopAll();
    }

    /** The system's broadcast after a wrong device password. */
    private void passwordFailed() {
        // The explicit component sends the broadcast straight to the receiver; idling the main
        // looper runs its onReceive and anything it posts.
        Intent intent = new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
                .setComponent(new ComponentName(f.app, DorbenoDeviceAdminReceiver.class));
        f.app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
