package com.dorbeno.client;

/**
 * The state of a connection.
 * 
 */
public enum ConnectionState {
    /**
     * Order matters: BackendConnection compares ordinals, e.g. Authenticated through LoggedIn
     * means an active session.
     */
    Idle, Connecting, Connected, Authenticating, Authenticated, LoggingIn, GotFinalPolicy, LoggedIn, AuthFailed, Disconnected, Reconnecting, NetworkDisconnected,
}
