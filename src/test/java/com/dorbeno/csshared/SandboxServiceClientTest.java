package com.dorbeno.csshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.standin.SandboxHost;

import dorbeno.api.sandbox.SandboxLoggedIn;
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
    private final List<Msg> fromSandbox = new ArrayList<Msg>();

    @Test
    public void bindsFocusesLocksAndReadsTheKeyHandedOver() {
        SandboxHost.install(app);
        MsgRouter router = new MsgRouter(app);
        router.register(SandboxServiceStarted.class, collect());
        router.register(SandboxLoggedIn.class, collect());

        SandboxServiceClient client = new SandboxServiceClient(app);
        assertFalse(client.focus());   // not bound yet: queued until the service connects
        idle();
        assertTrue(client.isConnected());
        assertEquals(SandboxServiceStarted.class, fromSandbox.get(0).getClass());
        assertTrue(client.focus());    // bound: sent at once

        assertFalse(SandboxServiceClient.isSandboxLocked(app));
        SandboxServiceClient.lockSandbox(app);
        assertTrue(SandboxServiceClient.isSandboxLocked(app));

        assertFalse(SandboxServiceClient.hasKey(app));
        // handed over the way InstallerUtils.registerWithSandbox sends it
        Intent register = new Intent("dorbeno.action.REGISTER").setPackage("com.dorbeno.sandbox")
                .putExtra("key", "key1").putExtra("spaceid", "space1");
        final int[] result = { 0 };
        app.sendOrderedBroadcast(register, null, new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
            }
        }, null, 0, null, null);
        idle();
        assertEquals(Activity.RESULT_OK, result[0]);
        assertTrue(SandboxServiceClient.hasKey(app));
        assertEquals(SandboxLoggedIn.class, fromSandbox.get(1).getClass());
        SandboxServiceClient.clearKey(app);
        assertFalse(SandboxServiceClient.hasKey(app));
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
