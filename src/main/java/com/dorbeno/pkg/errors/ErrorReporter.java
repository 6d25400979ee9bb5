package com.dorbeno.pkg.errors;

import android.content.Context;

import dorbeno.api.pkg.InstallErrorMsg;
import dorbeno.api.ui.ReportErrorMsg;

import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.util.CsLogger;

public final class ErrorReporter
{
    /**
     * Reports an error using the CsLogger and also through the message handler if the context is not null.
     *
     * @param pTag  A tag for the log message using {@link CsLogger#logError(String, String)}
     * @param pMsg  A description for the log message using {@link CsLogger#logError(String, String)}
     */
    public static void reportError(Context ctx, String pTag, String pMsg, int pErrorCode) {
        // The log entry is always written, even when no context is available.
        CsLogger.logError(pTag, ("errmsg " + pErrorCode + " - " + pMsg));
        // Without a context the message cannot be sent, so only the log entry is made.
        if (ctx != null) {
            ReportErrorMsg msg = new ReportErrorMsg();
            msg.msg = pMsg;
            msg.errorCode = pErrorCode;
            MsgHandler.send(ctx, msg);
        }
    }
    
    /**
     * Sends only through the message handler; nothing is logged here.
     */
    public static void reportInstallError(Context ctx, String pkgName, String error, String detailedError) {
        InstallErrorMsg msg = new InstallErrorMsg();
        msg.packageName = pkgName;
        msg.reason = error;
        msg.details = detailedError;
        MsgHandler.send(ctx, msg);
    }
}
