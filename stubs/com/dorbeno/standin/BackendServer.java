package com.dorbeno.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the company's backend server (a server that commands devices; not rebuilt): the
 * HTTP domain list and files, and the JSON-over-WebSocket session over TLS on localhost. It keeps
 * the accounts, policy and sandbox download it is given, answers register, authenticate, space_key_set, device_info,
 * the passcode entered and ping, pings at the policy's heartbeat, sends what it is told to push and records what the
 * device sends. The TLS port also takes POST /upload (HttpUploader posts to https://host/upload).
 * Its certificate is standin.p12 beside this file, read from the project directory, made
 * once with: keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500
 * -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore standin.p12
 * -storepass standin -keypass standin
 */
public final class BackendServer {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final ObjectMapper mapper = new ObjectMapper();
    private final int wssPort;
    private final HttpServer http;
    private final WebSocketServer ws;
    private final ServerSocket tls;
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(BackendServer::daemon);
    /** reg key -> {e-mail, space id, space key} */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final List<Map<String, Object>> received = new ArrayList<Map<String, Object>>();
    private final Map<String, Integer> awaited = new HashMap<String, Integer>();
    private final List<String> uploads = new CopyOnWriteArrayList<String>();
    private volatile String policy;
    /** spaces that were sent a policy */
    private final Set<Object> policySent = ConcurrentHashMap.newKeySet();
    /** where the sandbox app is downloaded from, once it is offered */
    private volatile String sandboxUrl;

    private BackendServer(int httpPort, int wssPort) throws Exception {
        this.wssPort = wssPort;
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, httpPort), 0);
        http.createContext("/register.json", ex -> {
            Map<String, String> domains = new LinkedHashMap<String, String>();
            for (String key : accounts.keySet()) {
                domains.put(key.substring(0, 1), "wss://localhost:" + this.wssPort);
            }
            reply(ex, 200, mapper.writeValueAsBytes(domains));
        });
        http.createContext("/files/", ex -> {
            byte[] data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
            reply(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
        });
        http.createContext("/upload", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            uploads.add(body);
            record(body);
            reply(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
        });
        http.setExecutor(Executors.newCachedThreadPool(BackendServer::daemon));
        http.start();

        final CountDownLatch started = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress(LOOPBACK, 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String text) {
                onDocument(conn, text);
            }

            public void onMessage(WebSocket conn, ByteBuffer data) {
                onDocument(conn, StandardCharsets.UTF_8.decode(data).toString());
            }

            public void onError(WebSocket conn, Exception e) {
                e.printStackTrace();
            }

            public void onStart() {
                started.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.setDaemon(true);
        ws.start();
        started.await(10, TimeUnit.SECONDS);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getServerSocketFactory().createServerSocket();
        tls.setReuseAddress(true);
        tls.bind(new InetSocketAddress(LOOPBACK, wssPort));
        daemon(() -> {
            while (!tls.isClosed()) {
                try {
                    Socket s = tls.accept();
                    daemon(() -> relay(s)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }).start();
        heartbeat.schedule(this::ping, heartbeatSec(), TimeUnit.SECONDS);
    }

    /**
     * HTTP on httpPort: GET /register.json (domain list), GET /files/<name>, POST /upload.
     * WebSocket over TLS on wssPort, where POST /upload and the other HTTP paths are served too.
     */
    public static BackendServer start(int httpPort, int wssPort) {
        try {
            return new BackendServer(httpPort, wssPort);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        heartbeat.shutdownNow();
        try {
            tls.close();
            ws.stop(1000);
        } catch (Exception e) {
            // already closed
        }
        http.stop(0);
    }

    /** Makes this JVM (the device) trust the stand-in's certificate, as the only one it trusts. */
    public static void trustOnThisDevice() {
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", keyStore().getCertificate("standin"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            // clients that build their own default context (Apache's DefaultHttpClient) read the trust store
            File file = File.createTempFile("standin-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trust.store(out, PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void addAccount(String regKey, String email, String spaceId, String spaceKey) {
        accounts.put(regKey, new String[] { email, spaceId, spaceKey });
    }

    public void setPolicy(String policyJson) {
        policy = policyJson;
    }

    public String serveFile(String name, byte[] data) {
        files.put(name, data);
        return "http://localhost:" + http.getAddress().getPort() + "/files/" + name;
    }

    /** Serves the sandbox app and sends each registered device its install_app after device_info. */
    public void offerSandbox(byte[] apk) {
        sandboxUrl = serveFile("com.dorbeno.sandbox.apk", apk);
    }

    public void push(String json) {
        ws.broadcast(json);
    }

    public synchronized List<Map<String, Object>> received() {
        return new ArrayList<Map<String, Object>>(received);
    }

    public synchronized Map<String, Object> await(String type, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        int i = awaited.getOrDefault(type, 0);
        while (true) {
            for (; i < received.size(); i++) {
                if (type.equals(received.get(i).get("type"))) {
                    awaited.put(type, i + 1);
                    return received.get(i);
                }
            }
            awaited.put(type, i);
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public List<String> uploads() {
        return uploads;
    }

    private synchronized Map<String, Object> record(String text) {
        try {
            Map<String, Object> doc = mapper.readValue(text, Map.class);
            received.add(doc);
            notifyAll();
            return doc;
        } catch (IOException e) {
            return null;
        }
    }

    /** Answers the documents the session's sequences expect; the attachment is the signed-in space id. */
    private void onDocument(WebSocket conn, String text) {
        Map<String, Object> doc;
        try {
            doc = mapper.readValue(text, Map.class);
        } catch (IOException e) {
            return;
        }
        switch (String.valueOf(doc.get("type"))) {
        case "register":
            // keys are handed out grouped as XXXX-XXXX; the device sends them without the dash
            String[] account = null;
            for (Map.Entry<String, String[]> e : accounts.entrySet()) {
                if (e.getKey().replace("-", "").equals(String.valueOf(doc.get("reg_key")).replace("-", ""))) {
                    account = e.getValue();
                }
            }
            if (account == null) {
                send(conn, "registration_failed", "error_code", "bad_reg_code");
            } else if (!account[0].equalsIgnoreCase(String.valueOf(doc.get("user_email")))) {
                send(conn, "registration_failed", "error_code", "no_open_invitations");
            } else {
                send(conn, "set_space_key", "acc", account[0], "id", account[1], "key", account[2]);
            }
            break;
        case "space_key_set":
            signIn(conn, doc.get("id"), doc.get("key") != null ? doc.get("key") : doc.get("password"));
            break;
        case "authenticate":
            signIn(conn, doc.get("username"), doc.get("password"));
            break;
        case "device_info":
            if (conn.getAttachment() != null) {
                String p = policy;
                // a space's first session gets the policy before the final one, as the client applies them
                for (String type : p == null ? new String[0] : policySent.add(conn.getAttachment())
                        ? new String[] { "set_policy", "set_final_policy" } : new String[] { "set_final_policy" }) {
                    try {
                        ObjectNode msg = mapper.createObjectNode().put("type", type);
                        msg.setAll((ObjectNode) mapper.readTree(p));
                        conn.send(mapper.writeValueAsString(msg));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
                send(conn, "up_to_date");
                if (sandboxUrl != null) {
                    send(conn, "install_app", "package_name", "com.dorbeno.sandbox", "uri", sandboxUrl);
                }
            }
            break;
        case "passcode_entered":
        case "reset_passcode_entered":
            // the passcode is kept as the device hashed it; its length is known only from a passcode sent
            Object passcode = doc.get("passcode");
            send(conn, "set_passcode", "passcode", doc.get("passcode_encrypted"), "passcode_set_date", System.currentTimeMillis(),
                    "passcode_length", passcode == null ? null : passcode.toString().length());
            break;
        case "ping":
            send(conn, "pong", "time", doc.get("time"));
            break;
        default:
        }
        // recorded once answered, so whoever awaits it sees the answer sent
        record(text);
    }

    private void signIn(WebSocket conn, Object spaceId, Object spaceKey) {
        for (String[] account : accounts.values()) {
            if (account[1].equals(spaceId) && account[2].equals(spaceKey)) {
                conn.setAttachment(account[1]);
                send(conn, "authenticated");
                return;
            }
        }
        send(conn, "authentication_failed");
    }

    private void send(WebSocket conn, String type, Object... fields) {
        Map<String, Object> msg = new LinkedHashMap<String, Object>();
        msg.put("type", type);
        for (int i = 0; i < fields.length; i += 2) {
            msg.put((String) fields[i], fields[i + 1]);
        }
        try {
            conn.send(mapper.writeValueAsString(msg));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void ping() {
        for (WebSocket conn : ws.getConnections()) {
            if (conn.getAttachment() != null && conn.isOpen()) {
                send(conn, "ping", "time", System.currentTimeMillis());
            }
        }
        heartbeat.schedule(this::ping, heartbeatSec(), TimeUnit.SECONDS);
    }

    private int heartbeatSec() {
        try {
            String p = policy;
            int sec = p == null ? 0 : mapper.readTree(p).path("properties").path("heartbeat_time_sec").asInt();
            return sec > 0 ? sec : 300;
        } catch (IOException e) {
            return 300;
        }
    }

    /**
     * One TLS connection: a WebSocket upgrade goes on to the WebSocket server, anything else to the
     * HTTP server, both as plain bytes on loopback.
     */
    private void relay(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                head.write(b);
                if (head.size() >= 4 && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                    break;
                }
            }
            boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase().contains("upgrade: websocket");
            try (Socket back = new Socket(LOOPBACK, upgrade ? ws.getPort() : http.getAddress().getPort())) {
                back.getOutputStream().write(head.toByteArray());
                daemon(() -> {
                    try (Socket s = c) {
                        back.getInputStream().transferTo(s.getOutputStream());
                    } catch (IOException e) {
                        // one side closed
                    }
                }).start();
                in.transferTo(back.getOutputStream());
            }
        } catch (IOException e) {
            // one side closed
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/com/dorbeno/standin/standin.p12")) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }
}
