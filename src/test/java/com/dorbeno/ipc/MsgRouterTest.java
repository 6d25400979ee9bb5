/*
 * Sends a DisconnectedMessage through MsgHandler and checks that a MsgRouter delivers it, once the
 * main looper runs, only to the listener registered for its class and with its fields intact. The
 * test also checks that stopAll ends delivery.
 */
package com.dorbeno.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorbeno.api.Msg;

import dorbeno.api.net.DisconnectedMessage;
import dorbeno.api.net.Relogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MsgRouterTest {
    @Test
    public void sentMessageArrivesDecodedAtListenerOfItsTypeOnly() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Msg> disconnects = new ArrayList<Msg>();
        final List<Msg> relogins = new ArrayList<Msg>();
        MsgRouter router = new MsgRouter(app);
        router.register(DisconnectedMessage.class, new MsgListener() {
            public void onMessage(Msg msg) {
                disconnects.add(msg);
            }
        });
        router.register(Relogin.class, new MsgListener() {
            public void onMessage(Msg msg) {
                relogins.add(msg);
            }
        });

        DisconnectedMessage sent = new DisconnectedMessage();
        sent.failureReason = "timeout";
        MsgHandler.send(app, sent);
        // Delivery is posted to the main looper; without idling, both lists would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, disconnects.size());
        assertEquals("timeout", ((DisconnectedMessage) disconnects.get(0)).failureReason);
        assertTrue(relogins.isEmpty());

        // After stopAll the same message is sent again, and the count staying at 1 shows that no
        // listener still receives it.
        router.stopAll();
        MsgHandler.send(app, sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, disconnects.size());
    }
}
