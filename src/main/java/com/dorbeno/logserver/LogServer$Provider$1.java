/*
 * Producer for one openFile request: wraps the pipe's write end in the closing stream and lets
 * writeLog fill it with the requested logs while the caller reads the other end. Running it on its
 * own thread keeps openFile from blocking on a full pipe.
 */
package com.dorbeno.logserver;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

    final class LogServer$Provider$1 extends Thread
    {
        @Override
        public final void run()
        {
            try
            {
                // pipes[1] is the write end; pipes[0] was returned to the caller.
                FileDescriptor fd = this.pipes[1].getFileDescriptor();
                LogServer$Provider$1$1 fout = new LogServer$Provider$1$1(this, fd);
                LogServer$Provider.writeLog(this.uri, fout);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        LogServer$Provider$1(LogServer$Provider provider, ParcelFileDescriptor[] pipes, Uri uri)
        {
            this.provider = provider;
            this.pipes = pipes;
            this.uri = uri;
        }
        
        final Uri uri;
        final LogServer$Provider provider;
    	final ParcelFileDescriptor[] pipes;
    }
