/*
 * Routes this process's own CsLogger output into the running server's write queue, tagged with the
 * current pid. Entries are dropped while no server instance exists.
 */
package com.dorbeno.logserver;

import com.dorbeno.util.LogSink;

final class LogServer$1
        implements LogSink
{
    @Override
    public final void write(int priority, String tag, String message) {
        if (LogServer.instance != null) {
            LogServer.instance.logQueue.add(new LogEntry(android.os.Process.myPid(), (byte) priority, tag, message));
        }
    }
}
