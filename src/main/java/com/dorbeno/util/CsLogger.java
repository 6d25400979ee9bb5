/*
 * Routes log records to an installed LogSink or to the output stream, which is either a
 * local-socket connection to a log server or a local file. When no output exists, log falls back
 * to Android's Log for levels info and above. Each public method maps to an Android level, from 2
 * for verbose to 6 for error, and goes through log. log applies LogFilter and filterMode,
 * reconnects through ensureConnected, and writes a binary record with writeLog. log, writeLog and
 * the connection methods synchronize on the class because output and buffer are shared statics.
 * switchToLocalLog swaps in a file stream until a LogserverStarted message, registered by
 * initFromContext, closes it and reconnects.
 */
package com.dorbeno.util;

import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import dorbeno.api.log.LogserverStarted;

import com.dorbeno.api.BackendPersistentCommands;
import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.api.JsonProvider;
import com.dorbeno.build.VersionInfo;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.logserver.LogFilter;
import com.dorbeno.install.PackageManagerBase;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;

public final class CsLogger
{
  private static LogSink sink = null;
  static OutputStream output = null;
  /**
   * Time in milliseconds before which ensureConnected makes no new connection attempt.
   */
  static long nextInitAttempt = 0L;
  /**
   * Set by initFromContext when the debug prefs disable logging; connectLogServer then does
   * nothing.
   */
  private static boolean loggingDisabled = false;
  private static boolean localLogActive = false;
  private static MsgHandler msgHandler = null;
  /**
   * NONE drops everything, FILTER passes only tags in allowSet, UNFILTER passes every tag not in
   * denySet, and ALL passes whatever LogFilter allows.
   */
  public static LogFilterMode filterMode = LogFilterMode.ALL;

  private static final String[] allowTags = new String[0];

  private static final String[] denyTags = new String[0];

  /**
   * The two sets are filled only from allowTags and denyTags in the static block.
   */
  private static HashSet allowSet = new HashSet();
  private static HashSet denySet = new HashSet();

  static byte[] buffer = null;

  static
  {
    String[] tags = allowTags;
    int count = tags.length;
    for (int i = 0; i < count; i++)
    {
      allowSet.add(tags[i]);
    }
    tags = denyTags; count = tags.length; for (int i = 0; i < count; i++) {
      denySet.add(tags[i]);
    }
    // Connecting at class load lets the first log call write without waiting for a retry window.
    connectLogServer();
    // 2148 bytes hold the level byte, two NULs and up to 2048 message characters, which leaves
    // room for a tag of at most 97 bytes.
    buffer = new byte[2148];
  }

  /**
   * Builds a report for the package and broadcasts it as JSON with cmd send_to_server; only
   * receivers holding dorbeno.permission.SANDBOX get it.
   */
  public static void sendSplunkReport(Context context, String details, String pkg, String summary)
  {
    logDebug("CSLog", "sendSplunkReport %s", new Object[] { pkg });
    BackendPersistentCommands.SplunkReport report = new BackendPersistentCommands.SplunkReport();
    try {
      report.app_info = PackageManagerBase.get().getPackageInfo(pkg, true);
    } catch (Exception e) {
      e.printStackTrace();
      report.app_info = new CSAPackageInfo();
      report.app_info.package_name = pkg;
    }
    report.summary = (summary + " " + pkg);
    report.details = ("sandbox: " + VersionInfo.buildId + "\n" + details);
    String jsonData = JsonProvider.encode(report);
    Intent intent = new Intent("dorbeno.action.CMD");
    intent.putExtra("message_extra", jsonData);
    intent.putExtra("cmd", "send_to_server");
    context.sendBroadcast(intent, "dorbeno.permission.SANDBOX");
  }

  public static void reportBug(Throwable throwable)
  {
    log(6, "CSBUG", "report bug", throwable);
  }

  private static synchronized int log(int level, String tag, String message, Throwable tr)
  {
    if ((LogFilter.isLoggable(level, tag)) && (filterMode != LogFilterMode.NONE) && ((filterMode != LogFilterMode.FILTER) || (allowSet.contains(tag))) && ((filterMode != LogFilterMode.UNFILTER) || (!denySet.contains(tag))))
    {
      ensureConnected();
      if (output != null)
      {
        if (tr != null)
        {
          message = message + "\n" + Log.getStackTraceString(tr);
        }

        writeLog(level, tag, message);
      }
      else if (level > 3) {
        if (tr == null) {
          Log.println(level, tag, message);
        } else {
          message = message + "\n" + Log.getStackTraceString(tr);
          Log.println(level, tag, message);
        }
      }
    }
    return 0;
  }

  private static void ensureConnected()
  {
    // Retries at most once per 4 seconds: a failed attempt at time t blocks further attempts until
    // t plus 4000 ms.
    if ((output == null) && (System.currentTimeMillis() > nextInitAttempt)) {
      nextInitAttempt = System.currentTimeMillis() + 4000L;
      connectLogServer();
      if (output != null)
        log(5, "loginit", "late init_logserver_connection", null);
    }
  }

  public static synchronized void switchToLocalLog(OutputStream outputStream)
  {
    logDebug("locallog", "switching to local logfile", new Object[0]);
    // Buffered lines reach the file only on flush; the FlushThread started by LogStream flushes
    // every 4 seconds.
    PrintStream printStream = new PrintStream(new BufferedOutputStream(outputStream));
    output = new LogStream(printStream);
    localLogActive = true;
  }

  public static synchronized void connectLogServer() {
    if ((!loggingDisabled) && (output == null)) {
      LocalSocket socket = new LocalSocket();
      try {
        socket.connect(new LocalSocketAddress("cslog.main"));
        output = socket.getOutputStream();
      } catch (IOException e) {
        Log.e("log.init", e.toString(), e);
      }
    }
  }

  /**
   * Unlike logDebug, this skips LogFilter and filterMode and always formats; it writes nothing
   * when there is neither a sink nor an output stream.
   */
  public static void logDebugFormatted(String tag, String fmt, Object... params) {
    ensureConnected();
    writeLog(3, tag, String.format(fmt, params));
  }

  public static void initFromContext(Context context)
  {
    // Disabling closes the current stream and sets loggingDisabled, so later connectLogServer
    // calls do nothing.
    if (DebugPrefs.isLoggerDisabled()) {
      if (output != null)
        try {
          output.close();
        }
        catch (IOException ignored)
        {
        }
      loggingDisabled = true;
    }
    else if (msgHandler == null) {
      // once the log server is up, leave the local logfile and reconnect
      msgHandler = MsgHandler.register(context.getApplicationContext(), LogserverStarted.class, new Runnable() {
        @Override
        public void run() {
          closeLocalLog();
        }
      });
    }
  }

  private static synchronized void closeLocalLog()
  {
    // Only a local logfile is closed. A socket output is kept, and connectLogServer then returns
    // at once because output is still set.
    if ((localLogActive) && (output != null)) {
      try {
        logDebug("locallog", "closing local logfile", new Object[0]);
        output.close();
      }
      catch (IOException ignored) {
      }
      output = null;
      localLogActive = false;
    }

    connectLogServer();
  }

  public static void setSink(LogSink s) {
    sink = s;
  }

  // record: level byte, tag, NUL, message (at most 2048 chars), NUL
  private static synchronized void writeLog(int level, String tag, String message)
  {
    // An installed sink receives the unformatted values and bypasses the stream entirely.
    if (sink != null)
    {
      sink.write(level, tag, message);
    }
    else if (output != null) {
      try {
        byte[] tagBytes = tag.getBytes();

        // Longer messages are cut, so a 3000-character message sends only its first 2048
        // characters.
        int msgLength = Math.min(2048, message.length());

        int tagLength = tagBytes.length;
        buffer[0] = (byte)level;

        // This String.getBytes overload copies the low byte of each char, one byte per character.
        tag.getBytes(0, tagLength, buffer, 1);
        int j = 1 + tagLength;

        buffer[j] = 0;
        j++; message.getBytes(0, msgLength, buffer, j); j += msgLength;

        buffer[j] = 0;

        // Writes j + 1 bytes: for tag "ab" and message "hi" the bytes are level, a, b, 0, h, i, 0,
        // seven in all.
        output.write(buffer, 0, j + 1);
        output.flush(); } catch (IOException e) {
        // Dropping output after a write error sends the next log call through ensureConnected,
        // which retries after the delay.
        output = null;
      }
    }
  }

  public static int logInfoFormatted(String tag, String format, Object... params)
  {
    // Formatting only when params are given lets a message containing % be logged as literal text.
    if (params.length != 0) format = String.format(format, params);
    return log(4, tag, format, null);
  }

  public static int logError(String tag, String msg)
  {
    return log(6, tag, msg, null);
  }

  public static int logVerbose(String tag, String msg)
  {
    return log(2, tag, msg, null);
  }

  public static int logVerboseFormatted(String tag, String format, Object... params)
  {
    if (params.length != 0) format = String.format(format, params);
    return log(2, tag, format, null);
  }

  public static int logVerboseWithThrowable(String tag, String msg, Throwable tr)
  {
    return log(2, tag, msg, tr);
  }

  public static int logDebug(String tag, String format, Object... params)
  {
    if (params.length != 0) format = String.format(format, params);
    return log(3, tag, format, null);
  }

  public static int logDebugWithThrowable(String tag, String msg, Throwable tr)
  {
    return log(3, tag, msg, tr);
  }

  public static int logInfo(String tag, String msg)
  {
    return log(4, tag, msg, null);
  }

  public static int logInfoWithThrowable(String tag, String msg, Throwable tr)
  {
    return log(4, tag, msg, tr);
  }

  public static int logWarnFormatted(String tag, String format, Object... params)
  {
    if (params.length != 0) format = String.format(format, params);
    return log(5, tag, format, null);
  }

  public static int logWarn(String tag, String msg)
  {
    return log(5, tag, msg, null);
  }

  public static int logWarnWithThrowable(String tag, String msg, Throwable tr)
  {
    return log(5, tag, msg, tr);
  }

  public static int logErrorPlain(String tag, String msg)
  {
    return log(6, tag, msg, null);
  }

  public static int logErrorWithThrowable(String tag, String msg, Throwable tr)
  {
    return log(6, tag, msg, tr);
  }

  public static void logTruncated(String tag, String prefix, String msg)
  {
    String masked;
    // Messages under 600 characters are masked whole. Longer ones keep the first 500 and last 100
    // characters around "........", and each side is masked with 20 extra characters before
    // trimming. When maskSecrets keeps the length, a 1000-character message shows characters 0 to
    // 499 and 900 to 999.
    if ((msg == null) || (msg.length() < 600)) {
      masked = CsUtils.maskSecrets(msg);
    } else {
      masked =
        CsUtils.maskSecrets(msg.substring(0, 520)).substring(0, 500) + "........" +
        CsUtils.maskSecrets(msg.substring(msg.length() - 120)).substring(20);
    }

    log(2, tag, prefix + masked, null);
  }
}
