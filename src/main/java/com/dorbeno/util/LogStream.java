/*
 * Turns CsLogger's binary records into formatted text for a local log file. Each write hands the
 * bytes to a LogEntry together with this process and thread id. It then prints the result under
 * the PrintStream's lock, which FlushThread also takes. Each write call must carry one whole
 * record, as writeLog provides.
 */
package com.dorbeno.util;

import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import com.dorbeno.logserver.LogEntry;

final class LogStream extends OutputStream
{
  final PrintStream printStream;
  LogEntry logFormatter = new LogEntry();

  Thread flushThread;

  LogStream(PrintStream printStream)
  {
    this.printStream = printStream;
    this.flushThread = new FlushThread(this).startThread();
  }

  @Override
  public final void write(int b)
    throws IOException
  {
    write(new byte[] { (byte)b });
  }

  @Override
  public final void write(byte[] data, int offset, int length)
    throws IOException
  {
    this.logFormatter.readPayload(Process.myPid(), Process.myTid(), new ByteArrayInputStream(data, offset, length));
    synchronized (this.printStream) {
      this.printStream.print(this.logFormatter.toString());
    }
  }

  @Override
  public final void close()
    throws IOException {
    super.close();
    // Interrupting the flush thread ends the periodic flushes.
    this.flushThread.interrupt();
  }
}
