/*
 * Checks SandboxServiceClient's life cycle with the sandbox package set up by SandboxHost. A focus
 * request made before binding is only queued, and the queued main-looper work then connects the
 * service. The router must see the SandboxServiceStarted message the sandbox sends. The lock flag
 * is then read, set and read back through the static calls on the application.
 */
package com.dorbeno.csshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.standin.SandboxHost;

import dorbeno.api.sandbox.SandboxServiceStarted;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SandboxServiceClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener from collect(); the test reads its first element as the first message
     * the router delivered.
     */
    private final List<Msg> fromSandbox = new ArrayList<Msg>();

    @Test
    public void bindsFocusesAndLocks() {
        SandboxHost.install(app);
        MsgRouter router = new MsgRouter(app);
        router.register(SandboxServiceStarted.class, collect());

        SandboxServiceClient client = new SandboxServiceClient(app);
        assertFalse(client.focus());   // not bound yet: queued until the service connects
        // Connection callbacks are posted to the main looper, so nothing is bound until it is
        // idled.
        idle();
        assertTrue(client.isConnected());
        assertEquals(SandboxServiceStarted.class, fromSandbox.get(0).getClass());
        assertTrue(client.focus());    // bound: sent at once

        assertFalse(SandboxServiceClient.isSandboxLocked(app));
        SandboxServiceClient.lockSandbox(app);
        assertTrue(SandboxServiceClient.isSandboxLocked(app));
    }

    private MsgListener collect() {
        return new MsgListener() {
            public void onMessage(Msg msg) {
                fromSandbox.add(msg);
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
