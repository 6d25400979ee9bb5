/*
 * Checks that ProtocolDispatcher routes each incoming JSON string by its type field to the
 * BackendCallbacks method of that name with the on_ prefix. The rest of the object is bound to
 * that method's parameter. A dynamic proxy stands in for the callbacks and records every invoked
 * method name and first argument, so the tests can assert both the routing and the bound values. A
 * type with no matching callback must raise an IOException before any callback runs.
 */
package com.dorbeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dorbeno.api.DevicePolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolDispatcherTest {
    /**
     * Parallel lists filled by the recorder: entry i of calls and of args describe the i-th
     * callback invoked.
     */
    final List<String> calls = new ArrayList<String>();
    final List<Object> args = new ArrayList<Object>();

    BackendCallbacks recorder() {
        return (BackendCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { BackendCallbacks.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] a) {
                        calls.add(method.getName());
                        // Only the first argument is kept; a callback invoked without arguments
                        // records null.
                        args.add(a == null ? null : a[0]);
                        return null;
                    }
                });
    }

    @Test
    public void typeSelectsCallbackAndJsonBindsToItsArgument() throws Exception {
        ProtocolDispatcher dispatcher = ProtocolDispatcher.create("on_", BackendCallbacks.class, recorder());

        // The unknown extra key, holding nested arrays and objects, must not stop the known id,
        // key and acc fields from binding.
        dispatcher.dispatch("{\"type\":\"set_space_key\",\"id\":\"s1\",\"key\":\"k1\","
                + "\"extra\":{\"nested\":[1,{\"a\":2}]},\"acc\":\"me@example.com\"}");
        // set_final_policy binds into a DevicePolicy, including the nested app_rules array and the
        // numeric version.
        dispatcher.dispatch("{\"type\":\"set_final_policy\",\"policy_name\":\"p\",\"policy_version_number\":3,"
                + "\"app_rules\":[{\"package_name\":\"com.example\",\"mandatory\":true}]}");
        // lock_space has no fields; only its routing is checked.
        dispatcher.dispatch("{\"type\":\"lock_space\"}");

        assertEquals("on_set_space_key", calls.get(0));
        BackendCallbacks.SetSpaceKey keys = (BackendCallbacks.SetSpaceKey) args.get(0);
        assertEquals("s1", keys.id);
        assertEquals("k1", keys.key);
        assertEquals("me@example.com", keys.acc);

        assertEquals("on_set_final_policy", calls.get(1));
        DevicePolicy policy = (DevicePolicy) args.get(1);
        assertEquals(3, policy.policy_version_number);
        assertEquals("com.example", policy.app_rules[0].package_name);
        assertTrue(policy.app_rules[0].mandatory);

        assertEquals("on_lock_space", calls.get(2));
    }

    @Test
    public void unknownTypeIsReported() throws Exception {
        ProtocolDispatcher dispatcher = ProtocolDispatcher.create("on_", BackendCallbacks.class, recorder());
        try {
            // fail() is reached only if dispatch returns normally; the caught IOException's
            // message must name the unknown type.
            dispatcher.dispatch("{\"type\":\"no_such_command\"}");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("no_such_command"));
        }
        // Nothing was recorded, so no callback ran for the rejected message.
        assertTrue(calls.isEmpty());
    }
}
