/*
 * Collects crash and log diagnostics into zip archives. reportCrash chooses a path by process
 * name: the ':log' process, or an unknown one, writes a plain stack-trace file and reports to the
 * log server, while any other process builds a zip of device info, exception, processes, system
 * logs, thread dump and versions in a temp file, then marks it done. writeLogReport builds a
 * similar archive on demand and stamps lastReportTime so a later call can narrow its log window.
 * initialize must run first, because the writers read appContext and policyManager. The nested
 * Receiver feeds broadcast crashes into reportCrash.
 */
package com.dorbeno.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.FileUtils;
import android.util.Log;

import com.dorbeno.api.PolicySettings;
import com.dorbeno.csshared.DorbenoLibrary;
import com.dorbeno.ipc.RebindingConnection;
import com.dorbeno.logserver.LogEntry;
import com.dorbeno.logserver.LogServer;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.policy.PolicyClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public final class CrashHandler {

	/**
	 * Set by initialize; reportCrash dereferences it, so a call before initialize fails inside its
	 * outer catch and produces no report.
	 */
	private static Context appContext;
	private static PolicyClient policyManager;
	/**
	 * setDeviceInfo fills this, but every writeDeviceInfo call replaces it, with null when there
	 * is no policy client.
	 */
	private static String deviceInfo;
	/**
	 * Wall-clock millis of the last finished writeLogReport; it starts at 0, so the first
	 * time-limited report sees a huge gap and keeps the full window.
	 */
	static long lastReportTime;
	static RebindingConnection logServer;
	
	public static void initialize(Context ctx) {
		CsLogger.logDebug("crash", "initExceptionHandler");
		appContext = ctx.getApplicationContext();
		logServer = LogServer.createConnection(ctx);
		policyManager = PolicyClient.getInstance();
	}
	
	/**
	 * All state and methods are static, so this singleton carries no data; Receiver reaches
	 * reportCrash through it.
	 */
	static final CrashHandler INSTANCE = new CrashHandler();

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public static void setDeviceInfo(String server, String user, String wrapperVersion) {
		CsLogger.logDebug("crash", "setDeviceInfo");
		deviceInfo = "Server: " +server + "\nUser: " + user + "\n" + wrapperVersion + "\n";
	}

	/**
	 * Writes system logs, device info, a thread dump and the installed versions into the zip.
	 * With limitTime the log window is cut to the minutes since the last report.
	 *
	 * @return the given zip stream
	 */
	public static ZipOutputStream writeLogReport(ZipOutputStream zip,
		  boolean limitTime, int durationMinutes) throws IOException 
	{
		// Zero or negative selects the default window of 6 hours, which is 360 minutes.
		if (durationMinutes <= 0) 
			durationMinutes = 6*60;
		// Example: default 360 minutes and the last report 25 minutes ago give minutesSinceLast
		// 25, so the window becomes 26; the extra minute covers the part of a minute lost by
		// integer division.
		if (limitTime) {
			long delta = System.currentTimeMillis() - lastReportTime;
			int minutesSinceLast = (int) (delta / (60*1000));
			if (durationMinutes > minutesSinceLast) {
				durationMinutes = minutesSinceLast + 1;
			}
		}
		writeSystemLogs(zip, durationMinutes);
		writeDeviceInfo(zip);
		writeThreadDump(zip);
		writeVersionsEntry(zip);
		// Stamped only after every section is written; if a writer throws, the old time stays and
		// the next limited report still covers the gap.
		lastReportTime = System.currentTimeMillis();
		CsLogger.logDebug("crash", "done logReport collected log, return: %s", zip);
		return zip;
	}

	private static void writeDeviceInfo(ZipOutputStream zip) throws IOException {
		String info;
		if (policyManager == null) {
			info = null;
		} else {
			// getSettings may return null; a fresh PolicySettings then supplies its default field
			// values to the format below.
			PolicySettings settings = policyManager.getSettings();
			if (settings == null) {
				settings = new PolicySettings();
			}
			info = String.format(
				"Server: %s\nUser: %s\n%s\n", 
				settings.server_name,
				settings.username, 
				policyManager.getProperties());
		}
		deviceInfo = info;
			
		// With no policy client, info is null and the zip gets no deviceinfo.txt entry.
		if (deviceInfo != null) {
			zip.putNextEntry(new ZipEntry("deviceinfo.txt"));
			zip.write(deviceInfo.getBytes());
			zip.closeEntry();
		}
	}

	/** Reports a crash. In the log process (or when the process name is unknown) the crash is
	 * written to a local log file and reported to the log server; otherwise a zip report
	 * is written for later upload.
	 */
	public static void reportCrash(String pkg, Throwable exception) {
		try {
			String processName = CsUtils.currentProcessName();
			// A null process name takes the log-process path, so the crash still reaches the log
			// server.
			if (processName==null || processName.endsWith(":log")) 
		 	{
				Log.d("crash", "crashReport");
				
				try {
					String stackTrace = Log.getStackTraceString(exception);
	
					File logdir = new File(appContext.getFilesDir(), "logs");
					logdir.mkdirs();
					// 0755 on the directory; -1 for uid and gid leaves owner and group unchanged.
					FileUtils.setPermissions(logdir.getPath(), 0755, -1, -1);
	
					// The name has one-second resolution; two crashes in the same second share it,
					// and because FileWriter truncates, the later one replaces the earlier.
					String filename = "logservercrash-"
							+ new java.text.SimpleDateFormat("yyyyMMdd-HHmmss")
							.format(new Date()) + ".log";
					File reportFile = new File(logdir, filename);
					FileWriter out = null;
					try {
						reportFile.createNewFile();
						// The file must be world-readable; if that fails, it is deleted and the
						// IOException goes to the catch below, but the server report further down
						// is still sent.
						if (!reportFile.setReadable(true,false)) {
							reportFile.delete();
							throw new IOException("failed to make file world readble");
						}
						out = new FileWriter(reportFile);
						out.write(pkg + "\n");
						out.write(stackTrace);
					}
					finally {
						if (out != null)
							out.close();
					}
				} catch (Exception e) {
					Log.e("crash", "failed logging locally", e);
				}
				// Only the entry's message is passed on, and it holds the full stack-trace text.
				LogEntry entry = new LogEntry(-1, 'F', "CRASH_REPORT", Log.getStackTraceString(exception));
				LogServer.reportAppFailure(appContext, entry.message, pkg, "application crash");
				return;
			}

			// Only the last path segment of pkg names the archive; a null pkg yields
			// 'crash-null-…'.
			String pkgName = pkg == null ? null : new File(pkg).getName();
			File reportTmp = FileUploadClient.getTempFile("crash-"+pkgName+"-{date}.zip");
			String tmpReportFilename = reportTmp.getAbsolutePath();
			// Every '.tmp' is removed from the temp path; this name appears only in the log line
			// below.
			String reportFilename = tmpReportFilename.replace(".tmp", "");
			if (exception!=null) {
				CsLogger.logErrorWithThrowable("crash", "==== CRASH REPORT: " + reportFilename, exception);
			}
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(reportTmp));
			// 0644 lets other processes read the report.
			FileUtils.setPermissions(tmpReportFilename, 0644, -1, -1);
			writeDeviceInfo(zip);
			try {
				zip.putNextEntry(new ZipEntry("exception.txt"));
				// Never closed, because closing it would close the zip; the finally below closes
				// the zip instead.
				PrintStream out = new PrintStream(zip);
				if (exception != null) {
					out.println("=== Exception at pkg: " + pkg);
					exception.printStackTrace(out);
				}
				// The process list is appended to exception.txt, after the stack trace.
				writeActiveProcesses(zip);
				zip.closeEntry();
				// Crash reports always use a fixed 60-minute log window.
				writeSystemLogs(zip, 60);
				// The thread dump is taken only when pkg is null or equals this app's own package
				// name.
				if (pkg==null || pkg.equals(appContext.getPackageName())) {
					writeThreadDump(zip);
				}
				writeVersionsEntry(zip);
			}
			finally {
				// Runs even when a section throws, so a partial archive is still closed and marked
				// done.
				zip.close();
				FileUploadClient.markDone(reportTmp);
			}
		} catch (Exception e) {
			// Every failure is printed and swallowed; nothing is thrown to the caller.
			e.printStackTrace();
		}
	}

	private static void writeSystemLogs(ZipOutputStream zip, int durationMinutes) throws IOException {
		// Logcat and the installed-app list are only taken on API levels above 10.
		if (Build.VERSION.SDK_INT > 10) {
			zip.putNextEntry(new ZipEntry("logcat.txt"));
			// logcat -d dumps the buffer and exits, so copyStream reaches end of stream.
			Process p = new ProcessBuilder("/system/bin/sh", "-c",
					  "echo === Logcat:;" +
						"logcat -d -v time;").start();
			InputStream in = p.getInputStream();
			copyStream(in, zip);
			in.close();
			// installed apps are only listed at a high error reporting level
			if (policyManager != null && policyManager.getProperties() != null &&
					policyManager.getProperties().error_reporting_level >= 3) 
			{
				// Appended to the still-open logcat.txt entry; putNextEntry for env.txt closes
				// that entry, so no closeEntry call is needed here.
				writeInstalledApps(zip);
			}
		}

		zip.putNextEntry(new ZipEntry("env.txt"));
		try {
			Process p = new ProcessBuilder("/system/bin/printenv").start();
			InputStream in = p.getInputStream();
			copyStream(in, zip);
			in.close();
		}
		catch (Exception e) {
			// On failure, env.txt holds the exception's text instead of the environment.
			new PrintStream(zip).println(e);
		}

		zip.closeEntry();

		try {
			CsLogger.logDebug("crash", "appctx=%s resolver=%s", appContext, appContext.getContentResolver());
			InputStream in = null;
			// The log provider is queried with the minute window as parameter min; if opening
			// fails, no log.txt entry is started and the closeEntry below does nothing.
			try {
				in = appContext.getContentResolver().openInputStream(Uri.parse("content://com.dorbeno.log/?min="+durationMinutes));
				zip.putNextEntry(new ZipEntry("log.txt"));
				// Matching process lines come before the log content in log.txt.
				writeMatchingProcesses(zip);
				copyStream(in, zip);
			}
			catch (Exception e) {
				CsLogger.logErrorWithThrowable("crash", "sandbox is not installed", e);
			}
			finally {
				if (in!=null)
					in.close();
			}
			zip.closeEntry();
		} catch (FileNotFoundException e1) {
			CsLogger.reportBug(e1);
		}

		try {
		// Each file whose name starts with logservercrash, the prefix reportCrash uses, becomes
		// its own entry carrying the file's modification time.
		String dir = CsUtils.getSandboxDataDir(appContext) + "/files/logs/";
			File logsDir = new File(dir);
			if (logsDir.exists()) {
				for (File logFile : logsDir.listFiles()) {
					if (logFile.getName().startsWith("logservercrash")) {
						ZipEntry entry = new ZipEntry(logFile.getName());
						entry.setTime(logFile.lastModified());
						zip.putNextEntry(entry);
						FileInputStream in = null;
						try {
							in = new FileInputStream(logFile);
							copyStream(in, zip);
						}
						finally {
							// The entry is closed even if copying fails, so the next putNextEntry
							// starts cleanly.
							zip.closeEntry();
							if (in != null)
								in.close();
						}
					}
				}
			}
		} catch (Exception e) {
			CsLogger.reportBug(e);
		}
	}

	/**
	 * Walks /proc entries whose name starts with a digit, reads each cmdline with NUL bytes
	 * replaced, and prints the pid and command line of those that contain either of two marker
	 * strings.
	 */
	private static void writeMatchingProcesses( OutputStream out) {
		PrintStream ps = new PrintStream(out);
		for (File f : new File("/proc").listFiles()) {
			if (f.getName().length() > 1 && Character.isDigit(f.getName().charAt(0))) {
				File cmdlineFile = new File(f, "cmdline");
				if (cmdlineFile.exists()) {
					String cmdline = CsUtils.readFileReplacingNul(new File(f, "cmdline"));
					if (cmdline != null) {
						cmdline = cmdline.trim();
						if (cmdline != null && cmdline.contains("dorbeno")
							  || cmdline.contains("pulsesecure")
							  )
						{
							ps.printf("adding %s - %s - %s\n", f.getName(), cmdline,  cmdline);
						}
					}
				}
			}
		}
	}

	/**
	 * The text is encoded in the platform default charset.
	 */
	public static void addTextEntry(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		ByteArrayInputStream in = new ByteArrayInputStream(text .getBytes());
		CsUtils.copyStream(in, zip,false);
		zip.closeEntry();
		in.close();
	}

	private static void writeThreadDump(ZipOutputStream zip) throws IOException {
		zip.putNextEntry(new ZipEntry("threadsdump.txt"));
		PrintStream ps = new PrintStream(zip);
		ps.println("=== All Threads dump:\n");
		// Each thread prints its toString, then its frames indented by a tab, then a blank line;
		// the calling thread is included.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			ps.println(t);
			StackTraceElement[] list = t.getStackTrace();
			for (StackTraceElement e : list) {
				ps.println("\t"+e);
			}
			ps.println();
		}
		zip.closeEntry();
	}

	/**
	 * Lists the data directories of installed packages with ls -aldn, skipping system-image
	 * packages unless their line contains the marker string.
	 */
	private static void writeInstalledApps(OutputStream out) throws IOException {
		ShellProcess sh = startCommand("/system/bin/sh", "-c", "pm list packages -f");
		out.write("\n=== Installed apps:\n".getBytes());
		String cmd1 = "/system/bin/ls -aldn";
		PrintStream ps = new PrintStream(out);
		while (true) {
			String line = sh.readLine();
			if (line ==null) break;
			if (line.contains(":/system/") && !line.contains("dorbeno")) continue;
			// Each pm line has the form 'package:<apk path>=<package name>'; the part after '=' is
			// the name.
			cmd1 += " /data/data/"+line.split("=")[1]; 
			// run ls in batches to keep the command line short
			if (cmd1.length() > 1024) {
				ps.print(runCommand(cmd1.split(" ")));
				cmd1 = "/system/bin/ls -aldn";
			}
		}
		ps.print(runCommand(cmd1.split(" ")));
		sh.close();
	}

	/**
	 * Collects all output until readChars returns 0 or less, and closes the process even if
	 * reading throws.
	 */
	private static String runCommand(String ...cmd) throws IOException {
		ShellProcess p = startCommand(cmd);
		try {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[2048];
			while (true) {
				int count = p.readChars(buf);
				if (count <= 0) {
					break;
				}
				sb.append(buf, 0, count);
			}
			return sb.toString();
		}
		finally {
			p.close();
		}
	}

	private static ShellProcess startCommand(String ...cmd) throws IOException {
		ShellProcess p = new ShellProcess(cmd);
		return p;
	}

	static void logMessage(String msg) {
		CsLogger.logDebug("crash", msg);
	}

	private static void writeActiveProcesses(OutputStream zip) throws IOException {
		Process p = new ProcessBuilder("/system/bin/ps").start();
		InputStream in = p.getInputStream();
		PrintStream out = new PrintStream(zip);
		out.println("=== Active Processes:");
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		while (true) {
			String line = r.readLine();
			if (line == null) break;
			// Drops lines that contain a dot unless they also contain the marker string; lines
			// without a dot, such as the header, are kept.
			if (line.contains(".") && !line.contains("dorbeno")) continue;
			out.println(line);
		}
		out.println("");
		// Only the ps output stream is closed; out wraps the zip and stays open.
		in.close();
	}

	private static void writeVersionsEntry(ZipOutputStream zip) throws IOException {
		zip.putNextEntry(new ZipEntry("cellsecversions.txt"));
		PrintStream out = new PrintStream(zip);
		writeVersions(out);
		zip.closeEntry();
	}

	private static void writeVersions(PrintStream os) {
		os.println("=== dorbeno versions: ");
		if (appContext==null) {
			os.println("===== >>> (appctx==null)");
			return;
		}
		String mgmtPackageName = (MgmtUtils.getMgmtPackageName());
		PackageManager pm = appContext.getPackageManager();
		// Checks only installed packages whose name contains the marker string or equals the
		// management package.
		for (String pkg : (List<String>) PackageManagerBase.get().getInstalledPackages()) {
			if (pkg.contains("dorbeno") || pkg.equals(mgmtPackageName)) {
				try {
					
					String versionName = null;
					Resources res = pm.getResourcesForApplication(pkg);
					// getIdentifier returns 0 when the resource is missing; versionName then stays
					// null and prints as 'null'.
					int buildStringId = res.getIdentifier("version_name", "string", pkg);
					int gengceStringId = res.getIdentifier("generator_version", "string", pkg);
					if (buildStringId!=0)
						versionName = res.getString(buildStringId);
					int requestedVersion = -1;
					// The version code known to PackageManagerBase for the name with its prefix
					// stripped; any throwable leaves it at -1.
					try {
						requestedVersion = 
								PackageManagerBase.get().getPackageInfo(
								CsUtils.stripDorbenoPrefix(pkg), false).versioncode;
					} catch (Throwable e1) {
					}
					int pkgVersion = -1;
					try {
						PackageInfo packageInfo = pm.getPackageInfo(pkg,0);
						pkgVersion = packageInfo.versionCode;
					} catch (Throwable e) {
					}
					// The appver column appears only when the two codes differ, e.g. installed
					// 1203 against requested 1205 prints 'appver: 1205'.
					os.printf("pkg: %-50s %s versionCode: %9d %s\n", pkg, 
						versionName, pkgVersion, 
						requestedVersion != pkgVersion? 
								"appver: "+requestedVersion : "");
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
		try {
			os.printf("libcellsec: %s\n", DorbenoLibrary.readBuildNumber(appContext));
		} catch (Throwable e) {
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed.
	 */
	private static void copyStream(InputStream in, OutputStream zip)
		  throws IOException 
	{
		byte[] buf = new byte[1024];
		while (true) {
			int count = in.read(buf);
			if (count <= 0) break;
			zip.write(buf, 0, count);
		}
	}

	/**
	 * Registered on a looper handler thread; it turns CRASH broadcasts carrying pkg and exception
	 * extras into reportCrash calls.
	 */
	public static class Receiver extends BroadcastReceiver
	{

	  private static final String broadcastPermission = null;

	  public static void register(Context ctx)
	  {
	    IntentFilter crashReportFilter = new IntentFilter("dorbeno.action.CRASH");
	    String requiredPermission = broadcastPermission;
	    Handler handler = CsUtils.startLooperHandler();
	    ctx.registerReceiver(new Receiver(), crashReportFilter, requiredPermission, handler);
	  }

	  @Override
	  public void onReceive(Context context, Intent intent)
	  {
	    String pkg = intent.getStringExtra("pkg");
	    Object exObject;
	    try
	    {
	      // Deserializing can throw when the extra's class cannot be loaded; the broadcast is then
	      // dropped.
	      exObject = intent.getSerializableExtra("exception");
	    }
	    catch (RuntimeException e)
	    {
	      return;
	    }
	    // A null exception is let through, and reportCrash then builds a report without a stack
	    // trace.
	    if (exObject != null && !(exObject instanceof Throwable))
	    {
	      return;
	    }
	    Throwable exception = (Throwable) exObject;
	    CrashHandler.getInstance().reportCrash(pkg, exception);
	  }
	}
}
