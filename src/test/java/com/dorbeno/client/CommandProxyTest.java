/*
 * Checks that a proxy over BackendCommands turns each call into one JSON message handed to the
 * MessageSink. The method name becomes the type field and the argument's fields appear at the top
 * level. The msgid is the prefix, a dot and a counter starting at 1, and fields such as password
 * and replyto that were never set are absent.
 */
package com.dorbeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorbeno.api.CSAPackageInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandProxyTest {
    @Test
    public void callBecomesTypedNumberedJsonWithoutDefaults() throws Exception {
        final List<String> sent = new ArrayList<String>();
        // The sink records each JSON string so the assertions can read the messages in send order.
        BackendCommands commands = (BackendCommands) CommandProxy.newProxy("", BackendCommands.class,
                new MessageSink() {
                    public void send(String json) {
                        sent.add(json);
                    }
                });
        ((PrefixSettable) commands).setPrefix("1f");

        BackendCommands.Authenticate auth = new BackendCommands.Authenticate();
        auth.username = "space1";
        commands.authenticate(auth);
        CSAPackageInfo info = new CSAPackageInfo();
        info.package_name = "com.example";
        commands.app_installed(info);
        // A call with no argument still yields a message with type and msgid.
        commands.space_locked();

        ObjectMapper mapper = new ObjectMapper();
        JsonNode first = mapper.readTree(sent.get(0));
        assertEquals("authenticate", first.get("type").asText());
        assertEquals("1f.1", first.get("msgid").asText());
        assertEquals("space1", first.get("username").asText());
        assertFalse(first.has("password"));
        assertFalse(first.has("replyto"));

        JsonNode second = mapper.readTree(sent.get(1));
        assertEquals("1f.2", second.get("msgid").asText());
        // versioncode appears although the test never set it, while system_flag and
        // transaction_size do not.
        assertTrue(second.has("versioncode"));
        assertFalse(second.has("system_flag"));
        assertFalse(second.has("transaction_size"));

        JsonNode third = mapper.readTree(sent.get(2));
        assertEquals("space_locked", third.get("type").asText());
        assertEquals("1f.3", third.get("msgid").asText());
    }
}
