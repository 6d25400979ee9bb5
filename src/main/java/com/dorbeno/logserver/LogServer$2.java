/*
 * Reader thread for one client connection, started by acceptConnectionsThread once the peer passes
 * the certificate check. It carries the peer's package, process name, pid, uid, listener name,
 * socket and stream. On start it picks between the full logger loop and a loop that reads and
 * discards entries, based on the static allowedPackages list.
 */
package com.dorbeno.logserver;

import android.net.LocalSocket;

import java.io.InputStream;

final class LogServer$2 extends Thread
{
    final LogServer server;
    final String logTag;
    final int pid;
    final int uid;
    final String packageName;
    final String processName;
    final LocalSocket socket;
    final InputStream inputStream;

    LogServer$2(LogServer server, String name, String packageName, String processName, int pid, int uid, String logTag,
            LocalSocket socket, InputStream inputStream)
    {
        super(name);
        this.server = server;
        this.packageName = packageName;
        this.processName = processName;
        this.pid = pid;
        this.uid = uid;
        this.logTag = logTag;
        this.socket = socket;
        this.inputStream = inputStream;
    }

    @Override
    public final void run()
    {
        // A null allowedPackages admits every package; otherwise unlisted packages are only
        // drained by the dummy loop.
        if (LogServer.allowedPackages != null && !LogServer.allowedPackages.contains(this.packageName))
        {
            LogServer.runDummyLoggerThread(this.server, this.logTag, this.packageName, this.socket, this.inputStream, this.pid);
        }
        else
        {
            LogServer server = this.server;
            // Reuses the ProcessRecord already kept for this pid, so reconnects of one process
            // share one record.
            ProcessRecord processRecord = this.server.getProcessReport(this.packageName, this.processName, this.pid, this.uid);

            String logTag = this.logTag;
            String packageName = this.packageName;
            LocalSocket socket = this.socket;
            InputStream inputStream = this.inputStream;
            int pid = this.pid;

            LogServer.runLoggerThread(server, processRecord, logTag, packageName, socket, inputStream, pid);
        }
    }
}
