/*
 * Bound service that starts the log server on bind and returns its binder, or the fallback stub
 * when instance returns null because the logger is disabled, initializing or the uninstall flag is
 * set. Its lifecycle callbacks call logServiceState, whose body is empty.
 */
package com.dorbeno.logserver;

import android.content.Intent;
import android.os.IBinder;

import com.dorbeno.util.LoggingService;

    public class LogServer$Service extends LoggingService
    {
        @Override
        public IBinder onBind(Intent intent)
        {
            super.onBind(intent);
            // On first use this blocks until the startup thread signals that listeners are
            // running.
            LogServer server = LogServer.instance(this);
            String logMsg = "log server bound " + intent + " ret=" + server;
            LogServer.logServiceState();
            return server == null ? new LogServer$Service$1(this) : server.binder;
        }
        
        @Override
        public void onDestroy()
        {
            super.onDestroy();
            LogServer.logServiceState();
        }
        
        @Override
        public void onCreate()
        {
            super.onCreate();
        }
        
        @Override
        public void onLowMemory()
        {
            super.onLowMemory();
            LogServer.logServiceState();
        }
        
        @Override
        public boolean onUnbind(Intent intent)
        {
            String logMsg = "log server unbound " + intent;
            LogServer.logServiceState();
            return super.onUnbind(intent);
        }
    }
