/*
 * Tracks one observed process and sends ProcessStarted and ProcessStopped messages about it
 * through MsgHandler.send, using the LogServer's context. Both report methods lock
 * LogServer.processReports, so the started and stopped flags and that shared collection change
 * together. Processes with this app's own uid are never reported.
 */
package com.dorbeno.logserver;

import dorbeno.api.state.ProcessStarted;
import dorbeno.api.state.ProcessStopped;

import com.dorbeno.ipc.MsgHandler;

final class ProcessRecord {
    final LogServer server;
    private String processName;
    private String packageName;
    private int pid;
    private boolean forcedStop;
    private int uid;

    ProcessRecord(LogServer logServer, String processName, String packageName, int pid, int uid, byte hasIntent) {
        this(logServer, processName, packageName, pid, uid);
    }

    private ProcessRecord(LogServer server, String processName, String packageName, int pid, int uid) {
        this.server = server;
        this.processName = processName;
        this.packageName = packageName;
        this.pid = pid;
        this.uid = uid;
    }

    boolean started;
    boolean stopped;

    public final void reportStarted() {
        synchronized (LogServer.processReports) {
            // A start is sent at most once per record.
            if (uid != android.os.Process.myUid() && !started) {
                ProcessStarted pi = new ProcessStarted(processName, packageName, pid, uid);
                MsgHandler.send(server.context, pi);
                started = true;
            }
        }
    }

    public final void reportStopped(boolean forced) {
        synchronized (LogServer.processReports) {
            // A repeat is skipped only when it carries the forced flag already sent, so a normal
            // stop followed by a forced one is sent twice.
            if (!(stopped && forced == forcedStop)) {
                if (uid != android.os.Process.myUid()) {
                    ProcessStopped ps = new ProcessStopped(pid, uid, forced);
                    MsgHandler.send(server.context, ps);
                    stopped = true;
                    forcedStop = forced;
                    // Only a stop that is actually sent touches processReports.
                    LogServer.processReports.remove(pid);
                }
            }
        }
    }

    @Override
    public final String toString() {
        // The identity hash tells apart records that share a pid.
        return processName + " pid=" + pid + " uid=" + uid + " " + System.identityHashCode(this);
    }
}
