/*
 * Receives CsLogger records as level, tag and message instead of its stream.
 */
package com.dorbeno.util;

public abstract interface LogSink
{
  public abstract void write(int level, String tag, String message);
}
