/*
 * Startup thread created by LogServer.instance. It waits for the app's files and shared_prefs
 * folders, builds the singleton, loads the stored level, opens the log folder and starts the
 * socket listeners, then wakes the caller waiting on LogServer.class. Afterwards it polls the
 * library install up to 19 times at 2 s intervals before sending LogserverStarted.
 */
package com.dorbeno.logserver;

import android.content.Context;
import android.os.Build;

import dorbeno.api.log.LogserverStarted;

import com.dorbeno.csshared.DorbenoLibrary;
import com.dorbeno.ipc.MsgHandler;

    final class LogServer$6 extends Thread
    {
        @Override
        public void run()
        {
            LogServer.waitForFolder(this.context, "files");
            LogServer.waitForFolder(this.context, "shared_prefs");

            // The static field is set before the notify, so the woken caller finds it and returns
            // it.
            LogServer.instance = new LogServer(this.context, (byte) 0);
            try
            {
                LogServer.logLevel = LogServer.instance.context.getSharedPreferences("log-prefs", 0).getInt("log_level", 0);
                LogServer.instance.initLogFolder();
                // Listener setup needs the log folder from initLogFolder, which initServerListener
                // checks before starting the writer.
                LogServer.instance.initServerListener("cslog.seq.main", true);
                LogServer.instance.initServerListener("cslog.seq.system", true);
                LogServer.instance.initServerListener("cslog.main", false);
                LogServer.instance.initServerListener("cslog.system", false);
                // The llog listener is created only on API level 20 and later.
                if (Build.VERSION.SDK_INT >= 20) {
                    LogServer.instance.initServerListener("cslog.llog", true);
                }
                LogServer.instance.onStartupDone();
                synchronized (LogServer.class)
                {
                    // Must come after setup so the caller returns a fully started server.
                    LogServer.class.notify();
                }
                // wait a while for the library to be installed, then announce the start
                for (int i = 1; !DorbenoLibrary.isInstalled(this.context) && i < 20; i++)
                {
                    Thread.sleep(2000L);
                }
                MsgHandler.send(this.context, new LogserverStarted());
            }
            catch (Exception e)
            {
                // Any startup failure ends this thread with an unchecked exception.
                throw new RuntimeException(e);
            }
        }
        
        LogServer$6(String name , final Context context)
        {
            super(name);
            this.context = context;
        }

    	final Context context;
    }
