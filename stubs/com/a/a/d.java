package com.a.a;

import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Stand-in for an obfuscated library class: a small WebSocket client, under the name and calls
 * the code uses. Hands the work on to Java-WebSocket's WebSocketClient; wss:// addresses use the
 * default SSLContext, so the device trusts what the platform's trust store holds.
 */
public final class d {
    private volatile e listener;
    private final WebSocketClient client;

    public d(URI uri, byte flags) {
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                e l = listener;
                if (l != null) {
                    l.a();
                }
            }

            @Override
            public void onMessage(String text) {
                e l = listener;
                if (l != null) {
                    l.a(text);
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                e l = listener;
                if (l != null) {
                    byte[] data = new byte[bytes.remaining()];
                    bytes.get(data);
                    l.a(data);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                e l = listener;
                if (l != null) {
                    l.a(code, reason);
                }
            }

            @Override
            public void onError(Exception ex) {
                e l = listener;
                if (l != null) {
                    l.a(ex);
                }
            }
        };
        if ("wss".equalsIgnoreCase(uri.getScheme())) {
            try {
                client.setSocketFactory(SSLContext.getDefault().getSocketFactory());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Sets (or, with null, clears) the listener. */
    public void a(e listener) {
        this.listener = listener;
    }

    /** Closes the connection when nothing is heard from the server for this long. */
    public void a(int timeoutMs) {
        client.setConnectionLostTimeout(Math.max(1, timeoutMs / 1000));
    }

    /** Connects in the background; the listener hears the outcome. */
    public void b() {
        client.connect();
    }

    /** Closes the connection. */
    public void c() {
        client.close();
    }

    /** Sends one message; false when the socket is not open. */
    public boolean a(byte[] data) {
        if (!client.isOpen()) {
            return false;
        }
        client.send(data);
        return true;
    }
}
