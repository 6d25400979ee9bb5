/*
 * Handles SetLogLevel messages by storing the requested level in the log-prefs preferences when it
 * differs from the stored one, then setting the static logLevel.
 */
package com.dorbeno.logserver;

import dorbeno.api.log.SetLogLevel;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;

    final class LogServer$4
            implements MsgListener
    {
        @Override
        public final void onMessage(Msg arg)
        {
            SetLogLevel slm = (SetLogLevel) arg;
            if (LogServer.instance != null)
            {
                // The stored level is read first so the preference write happens only on a change;
                // logLevel ends as the message value on every path.
                LogServer.logLevel = LogServer.instance.context.getSharedPreferences("log-prefs", 0).getInt("log_level", 0);
                if (LogServer.logLevel != slm.logLevel)
                {
                    LogServer.instance.context.getSharedPreferences("log-prefs", 0).edit().putInt("log_level", slm.logLevel).commit();
                }
            }
            LogServer.logLevel = slm.logLevel;
        }
    }
