package com.dorbeno.standin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dorbeno.client.BackendCallbacks;
import com.dorbeno.client.BackendCommands;
import com.dorbeno.client.BackendConnection;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.util.LockManager;
import com.dorbeno.util.PersistentQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendConnectionStandinTest {
    @Test
    public void appConnectionRegistersOverWss() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.initPrefs(app, true);
        LockManager.init(app);
        PersistentQueue.initQueue(app);
        BackendServer.trustOnThisDevice();
        BackendServer server = BackendServer.start(8089, 8443);
        try {
            server.addAccount("5ABC-DEFG", "user@example.com", "space1", "key1");
            final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
            BackendConnection connection = new BackendConnection(app, "localhost:8443");
            connection.setCallbacks((BackendCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { BackendCallbacks.class }, (proxy, method, args) -> {
                        calls.add(new Object[] { method.getName(), args == null ? null : args[0] });
                        return null;
                    }));
            connection.connect();
            assertEquals("on_connected", calls.poll(10, TimeUnit.SECONDS)[0]);
            BackendCommands.Register register = new BackendCommands.Register();
            register.reg_key = "5ABC-DEFG";
            register.user_email = "user@example.com";
            connection.getCommands().register(register);

            Object[] call = calls.poll(10, TimeUnit.SECONDS);
            assertEquals("on_set_space_key", call[0]);
            assertEquals("key1", ((BackendCallbacks.SetSpaceKey) call[1]).key);
            assertEquals("user@example.com", server.await("register", 0).get("user_email"));
            connection.disconnect();
        } finally {
            server.stop();
        }
    }
}
