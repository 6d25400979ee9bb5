/*
 * Content provider that streams stored and live logs through a pipe. onCreate starts the log
 * server; openFile creates a pipe through a reflected ParcelFileDescriptor.createPipe, returns the
 * read end, and a Provider$1 thread runs writeLog into the write end. writeLog writes a version
 * header, then with a min query parameter copies every log file modified within that many minutes,
 * and with an online parameter keeps the stream open as the server's live output.
 */
package com.dorbeno.logserver;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.LoggingProvider;
import com.dorbeno.util.Reflect;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

    public class LogServer$Provider extends LoggingProvider
    {
        @Override
        public boolean onCreate()
        {
            // Creating the provider starts the log server in this process.
            LogServer.instance(getContext());
            return super.onCreate();
        }
        
        @Override
        public ParcelFileDescriptor openFile(final Uri uri, String mode) throws FileNotFoundException
        {
            try
            {
                // createPipe is found once in the static initializer and invoked as a static
                // method with no arguments; any failure surfaces as FileNotFoundException.
                final ParcelFileDescriptor[] pipes = (ParcelFileDescriptor[]) createPipeMethod.invoke(null, new Object[0]);
                LogServer$Provider$1 thread = new LogServer$Provider$1(this,pipes,uri);
                thread.start();
                return pipes[0];
            }
            catch (Exception e)
            {
                Log.e("logprov", "failed open provider", e);
                throw new FileNotFoundException(e.toString());
            }
        }
        
        final static Method createPipeMethod;
        
        protected static void writeLog(Uri uri, FileOutputStream fout)
                throws IOException
        {
            try
            {
                CsLogger.logDebug("logprov", "openLog " + uri, new Object[0]);

                fout.write(("MobileSpaces version " + com.dorbeno.build.VersionInfo.buildId + "\n").getBytes());

                String arg = uri.getQueryParameter("min");
                // "all" requests every stored log
                int logMin = arg == null ? 0 : arg.equals("all") ? Integer.MAX_VALUE : Integer.parseInt(arg);
                boolean doOnline = uri.getQueryParameter("online") != null;
                // Without min no stored logs are copied, even when online is given.
                if (arg != null)
                {
                    fout.write(("=== last " + logMin + " log minutes:\n").getBytes());
                    // Paths come sorted, and file names begin with a timestamp, so files are
                    // copied oldest first.
                    List<String> logs = LogServer.instance.getLastLogs(logMin);
                    for (String logPath : logs)
                    {
                        FileInputStream fin = new FileInputStream(logPath);
                        try
                        {
                            CsUtils.copyStream(fin, fout, false);
                        }
                        finally
                        {
                            fin.close();
                        }
                    }
                }
                if (doOnline)
                {
                    fout.write("=== Online log:\n".getBytes());
                    LogServer.instance.setOnlineLogStream(fout);
                    // Clearing fout hands the stream to the server, so the finally block leaves it
                    // open for live entries.
                    fout = null;
                }
            }
            catch (Exception e)
            {
                CsLogger.logErrorWithThrowable("TAG", "openLog error", e);
            }
            finally{
                if (fout != null) {
                    fout.close();
                }
            }
        }
        
        static {
            createPipeMethod = Reflect.findMethod(ParcelFileDescriptor.class, "createPipe");}
    }
