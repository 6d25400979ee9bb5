/*
 * Named Thread that holds the owning LogServer and a LocalServerSocket; it does not override run.
 */
package com.dorbeno.logserver;

import android.net.LocalServerSocket;

class ListenerThread extends Thread {
    final LogServer server;
    LocalServerSocket socket;

    public ListenerThread(LogServer service, LocalServerSocket socket, String name) {
        super(name);
        server = service;
        this.socket = socket;
    }
}
