/*
 * Output stream over the pipe's write end. Closing it also closes the write-side
 * ParcelFileDescriptor, so the reader of the other end sees end of stream.
 */
package com.dorbeno.logserver;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

    final class LogServer$Provider$1$1 extends FileOutputStream
    {
        @Override
        public final void close() throws IOException
        {
            super.close();
            this.thread.pipes[1].close();
        }

        LogServer$Provider$1$1(LogServer$Provider$1 thread, FileDescriptor fd)
        {
            super(fd);
            this.thread = thread;
        }

        final LogServer$Provider$1 thread;
    }
