package com.a.a;

/**
 * Stand-in for an obfuscated library type: the listener of a small WebSocket client, under the
 * name the code calls. com.a.a.d reports the socket's events to it.
 */
public interface e {
    /** A binary message arrived. */
    void a(byte[] data);

    /** A text message arrived. */
    void a(String text);

    /** The connection failed. */
    void a(Exception error);

    /** The connection closed with the given status code and reason. */
    void a(int statusCode, String reason);

    /** The connection is open. */
    void a();
}
