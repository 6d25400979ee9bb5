/*
 * Flushes the owning LogStream's PrintStream every 4 seconds until interrupted, taking the same
 * lock as writers. An interrupt during the sleep still runs the flush in the finally block before
 * the thread exits.
 */
package com.dorbeno.util;

final class FlushThread extends Thread
{
  final LogStream owner;

  FlushThread(LogStream owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    try {
      while (!Thread.interrupted())
        try {
          Thread.sleep(4000L);
        } finally {
          synchronized (this.owner.printStream) {
            this.owner.printStream.flush();
          }
        }
    }
    catch (Exception ignored)
    {
    }
    CsLogger.logDebug("locallog", "flush thread done", new Object[0]);
  }

  final Thread startThread()
  {
    start();
    return this;
  }
}
