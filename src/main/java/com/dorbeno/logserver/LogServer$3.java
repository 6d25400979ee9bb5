/*
 * Binder stub handed to bound clients. getLastLogs forwards to the static instance and rethrows
 * IOException unchecked, because the stub method declares no checked exceptions.
 */
package com.dorbeno.logserver;

import com.dorbeno.util.CsLogger;

import java.io.IOException;
import java.util.List;

final class LogServer$3 extends ILogServer.Stub
{
    final LogServer server;

    LogServer$3(LogServer server)
    {
        this.server = server;
    }

    @Override
    public final List getLastLogs(int minutes) {
        try
        {
            return LogServer.instance.getLastLogs(minutes);
        }
        catch (IOException e)
        {
            CsLogger.logErrorWithThrowable("LogServer", "getlastlogs:", e);
            throw new RuntimeException(e);
        }
    }
}
