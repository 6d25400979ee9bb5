package com.dorbeno.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BackendServerTest {
    private BackendServer server;
    private final BlockingQueue<String> incoming = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() {
        BackendServer.trustOnThisDevice();
        server = BackendServer.start(8089, 8443);
        server.addAccount("5ABC-DEFG", "user@example.com", "space1", "key1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void servesDomainListFilesAndUploadsOverTls() throws Exception {
        assertEquals("{\"5\":\"wss://localhost:8443\"}", get("http://localhost:8089/register.json"));
        assertEquals("apk", get(server.serveFile("a.apk", "apk".getBytes())));

        HttpURLConnection post = (HttpURLConnection) new URL("https://localhost:8443/upload").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"type\":\"logs_sent\",\"zip_data\":\"UEs=\"}".getBytes());
        }
        assertEquals(200, post.getResponseCode());
        assertEquals("UEs=", server.await("logs_sent", 0).get("zip_data"));
        assertEquals(1, server.uploads().size());
    }

    @Test
    public void registersAuthenticatesSendsPolicyAndPushes() throws Exception {
        server.setPolicy("{\"policy_name\":\"p1\",\"properties\":{\"heartbeat_time_sec\":60}}");
        com.a.a.d device = connect();
        send(device, "{\"type\":\"register\",\"reg_key\":\"9XXX-XXXX\",\"user_email\":\"user@example.com\"}");
        assertEquals("bad_reg_code", next("registration_failed").get("error_code").asText());
        send(device, "{\"type\":\"register\",\"reg_key\":\"5ABC-DEFG\",\"user_email\":\"other@example.com\"}");
        assertEquals("no_open_invitations", next("registration_failed").get("error_code").asText());
        send(device, "{\"type\":\"device_info\"}");
        send(device, "{\"type\":\"register\",\"reg_key\":\"5ABC-DEFG\",\"user_email\":\"user@example.com\"}");
        JsonNode keys = next("set_space_key");
        assertEquals("space1", keys.get("id").asText());
        assertEquals("key1", keys.get("key").asText());

        send(device, "{\"type\":\"space_key_set\",\"id\":\"space1\",\"key\":\"key1\"}");
        next("authenticated");
        send(device, "{\"type\":\"device_info\"}");
        assertEquals("p1", next("set_final_policy").get("policy_name").asText());
        next("up_to_date");
        send(device, "{\"type\":\"ping\",\"time\":7}");
        assertEquals(7, next("pong").get("time").asLong());
        server.push("{\"type\":\"lock_space\"}");
        next("lock_space");
        send(device, "{\"type\":\"space_locked\"}");
        assertEquals("space_locked", server.await("space_locked", 5000).get("type"));
        assertNull(server.await("space_locked", 0));

        send(device, "{\"type\":\"authenticate\",\"username\":\"space1\",\"password\":\"wrong\"}");
        next("authentication_failed");
        send(device, "{\"type\":\"authenticate\",\"username\":\"space1\",\"password\":\"key1\"}");
        next("authenticated");
        device.c();
    }

    /** The device's own WebSocket client (stubs/com/a/a/d), over wss with the JVM's default trust. */
    private com.a.a.d connect() throws Exception {
        com.a.a.d d = new com.a.a.d(new URI("wss://localhost:8443"), (byte) 0);
        final BlockingQueue<String> opened = new LinkedBlockingQueue<String>();
        d.a(new com.a.a.e() {
            public void a(byte[] data) {
                incoming.add(new String(data));
            }

            public void a(String text) {
                incoming.add(text);
            }

            public void a(Exception error) {
                opened.add(String.valueOf(error));
            }

            public void a(int statusCode, String reason) {
            }

            public void a() {
                opened.add("open");
            }
        });
        d.b();
        assertEquals("open", opened.poll(10, TimeUnit.SECONDS));
        return d;
    }

    private static void send(com.a.a.d device, String json) {
        device.a(json.getBytes());
    }

    /** The next message the device gets, which must be of this type (nothing else came first). */
    private JsonNode next(String type) throws Exception {
        String text = incoming.poll(10, TimeUnit.SECONDS);
        JsonNode msg = new ObjectMapper().readTree(String.valueOf(text));
        assertEquals(text, type, msg.path("type").asText());
        return msg;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return new String(c.getInputStream().readAllBytes());
    }
}
