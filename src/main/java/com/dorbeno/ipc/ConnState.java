/*
 * States a RebindingConnection passes through while binding, connecting, rebinding or failing.
 */
package com.dorbeno.ipc;

enum ConnState {
    Idle,
    Binding,
    Bound,
    Connected,
    Disconnected,
    Unbound,
    Error
}
