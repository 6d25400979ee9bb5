/*
 * Collects log entries from other processes over Android local sockets and from this process,
 * queues them, and writes them to rotating files in a private folder. instance() installs the
 * in-process sink, message and policy listeners, and starts a startup thread that opens the folder
 * and listeners and signals back. Each listener accepts clients, checks their signing certificate
 * and starts a reader per connection; readers parse entries, trigger crash, ANR and issue reports,
 * and enqueue loggable entries. One writer thread drains the queue into a PrintStream under lock,
 * rotating by size or age and trimming the folder by total size.
 */
package com.dorbeno.logserver;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.FileUtils;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import dorbeno.api.log.SetLogLevel;
import dorbeno.api.sandbox.SandboxRefocusAfterCrash;
import dorbeno.api.selftest.SelfTestLogMsg;

import com.dorbeno.api.BackendPersistentCommands;
import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.PolicyProperties;
import com.dorbeno.build.VersionInfo;
import com.dorbeno.csshared.DorbenoLibrary;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.ipc.RebindingConnection;
import com.dorbeno.policy.CSAPolicyManagerListener;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.LoggerEntryCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class LogServer
{
	/**
	 * Polls every 300 ms for up to 5 s for a folder beside the files directory; on timeout it
	 * reports an app failure and ends the VM, so callers continue only once the folder exists.
	 */
	protected static void waitForFolder( Context context, String foldername)
	{
		long t0 = System.currentTimeMillis();
		
		while(System.currentTimeMillis()-t0 < 5000)
		{
			File folder = new File(context.getFilesDir().getParent(), foldername);
			if(folder.exists())
				return;
			SystemClock.sleep(300);
		}
		Log.e(TAG, "FATAL: timed out waitForFolder "+foldername+". exiting");
		reportAppFailure(context,"timed out waitForFolder "+foldername+CsUtils.callStackString(),null,"logger init error");
		System.exit(0);
	}


	/**
	 * Current file writer, guarded by lock; null between closeLogWriter and the next
	 * openLogWriter.
	 */
	private transient PrintStream   	logWriter;
	private File 						logFolder;
	private LogFileStream				logFileStream;
	/**
	 * Rotation age used when no policy is available.
	 */
	private int 						maxFileAgeSec = 10 * 60; // 10 minutes
	private String            			logFilePrefix = "log-";

	private Thread writeThread;
	private int pid;
	/**
	 * Set when a file is opened and reset to -1 on close; writeLogLoop compares it with the
	 * maximum age.
	 */
	private long logFileOpenTime;

	static LogServer instance;
	/**
	 * Serializes folder changes, rotation and writes to logWriter.
	 */
	private final Object lock = new Object();
	/**
	 * Maps a listener socket name to its ListenerThread so a repeated initServerListener can stop
	 * the old one.
	 */
	private HashMap serverListeners = new HashMap();

	ILogServer.Stub binder = new LogServer$3(this);

	PrintStream onlineLogWriter;
	PackageManager packageManager;
	Context context;
	/**
	 * Entries written to the current file since it was opened; zero with an open file lets
	 * openLogWriter skip rotation.
	 */
	int entriesWritten;

	/**
	 * Filled by reader threads and the in-process sink, drained by writeLogLoop; enqueueEntry caps
	 * its growth.
	 */
	LinkedBlockingQueue<LogEntry> logQueue
			= new LinkedBlockingQueue<LogEntry>();
	private static boolean initializing;

	public static RebindingConnection createConnection(Context context)
	{
		// Binds to the log service in the sandbox package through a RebindingConnection for the
		// ILogServer interface.
		Intent intent = new Intent().setComponent(serviceComponent);
		return RebindingConnection.create(context,ILogServer.class,intent,null);
	}
	
	/**
	 * Package-visible constructor used by the startup thread; the byte argument is ignored.
	 */
	LogServer(Context context, byte marker)
	{
		this(context);
	}

	private LogServer(Context context)
	{
		this.pid = android.os.Process.myPid();	
		// Keeps the application context so the singleton holds no activity or service.
		this.context = context.getApplicationContext();
		packageManager = context.getPackageManager();
	}

	/**
	 * Switches logging to newFolder: closes the current file, renames unfinished .log.tmp files in
	 * the old folder to .part, scans the new folder too when it differs, and opens a fresh file
	 * there. With the uninstall flag set it only clears logFolder.
	 */
	private void setLogFolder(File newFolder,String filePrefix) throws IOException
	{
		synchronized (lock)
		{
			if(CsUtils.isUninstallFlagSet(context))
			{
				CsLogger.logVerbose(TAG, "aborting log folder creation.");
				logFolder = null;
				return;
			}
			
			closeLogWriter();
			
			// scan all pending logs from prev logger
			File oldFolder = logFolder;
			if(logFolder != null)
				scanOldLogFiles();
			
			logFolder = newFolder;
			logFilePrefix = filePrefix;
			
			// Comparing string forms tolerates a null old folder; on the first call the folders
			// differ, so the new folder is always scanned.
			if(!String.valueOf(oldFolder).equals(""+logFolder))
			{
				CsLogger.logDebug("logger", "setLogFolder: oldfolder=%s newfolder=%s", oldFolder, logFolder);
				scanOldLogFiles();
			}
			
			openLogWriter();
		}
	}

	/**
	 * The folder name is log- plus 16 random bytes in hex, made once and stored under logsfolder
	 * so later runs reuse it; the folder sits beside files, not inside it.
	 */
	public final void initLogFolder()
	{
		try
		{
			SharedPreferences prefs = context.getSharedPreferences("log-prefs", Context.MODE_PRIVATE);
			String folderName = prefs.getString("logsfolder", null);
			if(folderName == null)
			{
				// random folder name, created once and kept in the prefs
				byte[] randomBytes = new byte[16];
				new SecureRandom().nextBytes(randomBytes);
				folderName = "log-" + CsUtils.toHexString(randomBytes, true);
				prefs.edit().putString("logsfolder", folderName).commit();
			}
			File folder = new File(context.getFilesDir().getParent(), folderName);
			if(!folder.exists())
			{
				folder.mkdir();
				// Mode 0755 lets other processes list and read the folder; uid and gid of -1 leave
				// ownership unchanged.
				FileUtils.setPermissions(folder.getPath(), 0755, -1, -1);
			}
			setLogFolder(folder, "log-");
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rotates the current file so its contents reach a finished file, then returns every file in
	 * the folder modified within the last minutes, sorted by path. Example: minutes=10 at 12:00
	 * keeps files last modified at 11:50 or later. Returns an empty list when there is no folder.
	 */
	public final List<String> getLastLogs(int minutes) throws IOException
	{	
		CsLogger.logDebug(TAG, "getLastLogs(%s)",minutes);
		ArrayList<String> ret = new ArrayList<String>();

		if(logFolder != null)
		{
			synchronized(lock)
			{
				closeLogWriter();

				// gather all logs below given age
				long t0 = System.currentTimeMillis() - minutes * 60000L;
				for(File f : logFolder.listFiles())
					if(f.lastModified() >= t0)
						ret.add(f.getAbsolutePath());

				// logWriter is null after closeLogWriter, so this always opens a new file.
				openLogWriter();
			}
			
			Collections.sort(ret);
			CsLogger.logDebug(TAG, "getLastLogs returns (%s)",ret);
		}

		return ret;
	}

	/**
	 * Renames each file ending in .log.tmp, the form of a file still being written, to .part; for
	 * example a.log.tmp becomes a.part.
	 */
	private void scanOldLogFiles()
	{
		CsLogger.logDebug("logger", "scanOldLogFiles - %s",logFolder);
		if(logFolder != null)
			for(File src : logFolder.listFiles())
				if(src.getName().endsWith(".log.tmp"))
				{
					File dst = new File(src.getPath().replaceFirst(".log.tmp$",".part"));
					CsLogger.logDebug("logger", "rename %s -> %s",src,dst);
					src.renameTo(dst);
				}
	}

	/**
	 * Returns the singleton, creating it on first use, or null when the logger is disabled,
	 * initializing or the uninstall flag is set. Every call installs the in-process sink and
	 * registers new message and policy listeners before the singleton check; the first call starts
	 * the startup thread, waits on LogServer.class until it notifies, then connects CsLogger to
	 * the server.
	 */
	static LogServer instance(Context context)
	{
		boolean disabled = DebugPrefs.isLoggerDisabled();
		if(disabled || initializing || CsUtils.isUninstallFlagSet(context))
		{
			CsLogger.logDebug(TAG, "log disabled.");
			return null;
		}

		CsLogger.setSink(new LogServer$1());

		CsLogger.logDebug("logger", "init inst=%s",instance);
		CsLogger.logDebug(TAG,"init inst=%s",instance);
		
		new MsgRouter(context).register(SetLogLevel.class,new LogServer$4());


		// register for policy updates
		DorbenoLibrary.initContext(context);
		try {
			policyListener = new LogServer$5(context);
		}
		catch (Exception ex)
		{
			// If policy registration fails the level falls back to 1.
			CsLogger.logErrorWithThrowable(TAG, "failed registering to CSAPolicyManagerListener - debugMode set to 1", ex);
			logLevel = 1;
		}

		synchronized (LogServer.class)
		{
			if(instance != null)
				return instance;

			// The caller already holds the class monitor, so the startup thread cannot notify
			// before wait() releases it, and the notify is not missed.
			new LogServer$6("log.init", context).start();

			synchronized (LogServer.class)
			{
				try
				{
					// An interrupt ends the wait early, and instance may then still be null.
					LogServer.class.wait();
				}
				catch (InterruptedException e)
				{
				}
			}

			CsLogger.connectLogServer();

			CsLogger.logDebug(TAG, "init done");
			CsLogger.logDebug("logger", "init done");
			return instance;
		}
	}

	static void onStartupDone()
	{
	}

	/**
	 * Service component in the sandbox package used by createConnection.
	 */
	private static ComponentName serviceComponent =
			new ComponentName("com.dorbeno.sandbox",
					LogServer$Service.class.getName());

	protected static void logServiceState()
	{
	}

	private int getMaxFileAgeSec()
	{
		// Uses the policy value when a PolicyClient with properties exists, otherwise the 600 s
		// default.
		PolicyProperties props = PolicyClient.getInstance() != null?PolicyClient.getInstance().getProperties():null;
		return props == null ? maxFileAgeSec : props.log_max_file_age_sec;
	}

	/**
	 * Writes a closing entry, flushes and closes the file, then broadcasts
	 * dorbeno.action.log.rotate with the final file path. Does nothing when no file is open.
	 */
	private void closeLogWriter()
	{
		if (logWriter != null)
		{
			File closedFile = logFileStream.getFinalFile();
			String logMsg = "log: closing file " + closedFile;
			logWriter.print(new LogEntry(pid, 'I', "logger", "closed log file "+closedFile));
			logFileStream = null;
			// -1 marks that no file is open.
			logFileOpenTime = -1;
			logWriter.flush();
			logWriter.close();
			logWriter = null;
			if(closedFile != null)
				sendCommandBroadcast(context,new Intent("dorbeno.action.log.rotate")
					.putExtra("log.file",closedFile.getAbsolutePath()));
		}
	}

	/**
	 * Skips rotation when a file is open and nothing was written since; otherwise closes the old
	 * file, creates a new one through a LogFileStream with a .log.tmp suffix, wraps it in gzip
	 * with a 2 KB buffer or a 4 KB buffered stream per policy, writes creation and version entries
	 * and resets the counters.
	 */
	private void openLogWriter() throws IOException
	{
		synchronized (lock)
		{
			// check if necessary
			if(entriesWritten == 0 && logWriter != null)
				return;

			closeLogWriter();

			logFileStream = new LogFileStream(createLogFile(logFolder), ".log.tmp");
			LogFileStream fileStream = logFileStream;
			OutputStream os = isCompressEnabled() ? new GZIPOutputStream(fileStream,2048)
					: new BufferedOutputStream(fileStream, 4096);
			logWriter = new PrintStream(os);
			logWriter.print((new LogEntry(pid, 'I', "logger", "created log file "+fileStream.getTempFile())));
			logWriter.print(new LogEntry(pid, 'I', "logger", "version: "+ VersionInfo.buildId+" pkg: "+context.getPackageName()));
			entriesWritten = 0;
			logFileOpenTime = System.currentTimeMillis();
		}

		// Trimming runs after a new file exists, so the current file counts toward the folder
		// total.
		trimOldLogs();
	}


	/**
	 * Repeatedly deletes the least recently modified file while the folder total is at least the
	 * folder limit and at least one maximum file size. Example with a 10 MB limit: files of 4, 4
	 * and 3 MB total 11 MB, the oldest is deleted, 7 MB is below the limit and the loop ends. ANR
	 * files older than seven days are then deleted.
	 */
	private void trimOldLogs()
	{
		PolicyProperties props;
		int maxTotalLogSize = 0;
		File deleteTarget;
		long totalLogSize;
		do
		{
			deleteTarget = null;
			totalLogSize = 0;
			for(File log : CsUtils.listFilesSafe(logFolder))
			{
				if(deleteTarget == null || log.lastModified() < deleteTarget.lastModified())
					deleteTarget = log;
				totalLogSize += log.length();
			}
			if(deleteTarget == null)
				break;

			props = PolicyClient.getInstance() != null?PolicyClient.getInstance().getProperties():null;
			// Policy sizes are in KB of 1000 bytes; without policy the limit is 10,000,000 bytes.
			maxTotalLogSize = props == null ? 10*1000*1000 : props.log_max_folder_size_kb*1000;

			if(totalLogSize < maxTotalLogSize)
				break;

			totalLogSize -= deleteTarget.length();
			deleteTarget.delete();
		}
	    while (totalLogSize >= getMaxLogFileSize());

		// Try our best to delete old ANR files
		File anrFolder = new File(CsUtils.getSandboxDataDir(context) + "/app_anr");
		for(File log : CsUtils.listFilesSafe(anrFolder))
			if(new Date().getTime() - log.lastModified() > 7 * 24 * 60 * 60 * 1000) //delete only if >week old
					log.delete();
	}
	
	private static int getMaxLogFileSize()
	{	
		PolicyProperties props = PolicyClient.getInstance() != null?PolicyClient.getInstance().getProperties():null;
		// 2,000,000 bytes without policy, otherwise log_max_file_size_kb*1000.
		return props == null ? 2 * 1000 * 1000 : props.log_max_file_size_kb*1000;
	}

	/**
	 * Names a file as prefix plus a second-resolution timestamp plus .log, with .gz when
	 * compressing. If the name exists it tries suffixes b through t, since index 0 has no suffix;
	 * returns null when all 20 names in that second are taken.
	 */
	@SuppressLint("SimpleDateFormat")
	private File createLogFile(File logFolder)
	{
		String ext = isCompressEnabled() ? ".gz" : "";

		for (int i=0; i<20; i++)
		{
			String idx = i == 0 ? "" : ((char) ('a' + i)) + "";
			String name = logFilePrefix + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + idx + ".log"+ext;
			File file = new File(logFolder, name);
			if (!file.exists())
				return file;
		}
		return null;
	}

	private static Boolean isCompressEnabled()
	{
		PolicyProperties props = PolicyClient.getInstance() != null?PolicyClient.getInstance().getProperties():null;
		// Compression is off when no policy is available.
		return props == null ? false : props.log_compress;
	}

	/**
	 * Replaces the live output: writes closed to and closes any previous stream, then wraps the
	 * new one and writes a version line. Passing null only closes the old one.
	 */
	final void setOnlineLogStream(OutputStream stream)
	{
		if (onlineLogWriter != null)
		{
			onlineLogWriter.println("closed");
			onlineLogWriter.close();
		}
		
		if (stream != null)
		{
			onlineLogWriter = new PrintStream(stream);
			onlineLogWriter.println("MobileSpaces version " + VersionInfo.buildId);
		}
	}

	/**
	 * Numbers reader threads in their log messages.
	 */
	static int loggerThreadCount = 0;
	/**
	 * Set while the queue is over its hard limit; entries are refused until it drains below the
	 * warning size.
	 */
	private static boolean droppingEntries = false;
	
	/**
	 * Runs forever on the writer thread: takes an entry, then under lock writes it, warns at most
	 * every 5 s while more than 3 entries are pending, and rotates when the file exceeds the
	 * maximum size or has been open longer than the maximum age. Exceptions are logged and the
	 * loop resumes.
	 */
	final void writeLogLoop()
	{
		long nextWarning = -1;
		for (;;)
		{
			try
			{
				for (;;)
				{
					// Blocks until an entry arrives, outside lock so other threads can rotate
					// meanwhile.
					LogEntry entry = logQueue.take();
					
					boolean needRotate = false;
					synchronized (lock)
					{
						if(logQueue.size() > 3 && nextWarning < System.currentTimeMillis())
						{
							logWriter.print(new LogEntry(pid, 'I', "logger", "pending to write "+logQueue.size()+" entries"));
							nextWarning = System.currentTimeMillis() + 5000;
						}
						
						logWriter.print(entry);
						entriesWritten++;
						if(logFileStream.getBytesWritten() > getMaxLogFileSize())
						{
							logWriter.print(new LogEntry(pid, 'I', "logger", "needRotate: size>"+getMaxLogFileSize()+" Kb"));
							needRotate = true;
						}
						// Example: with the 600 s default, a file opened at time t is rotated by
						// the first entry written after t plus 600,000 ms.
						if(System.currentTimeMillis() - logFileOpenTime > getMaxFileAgeSec() * 1000)
						{
							logWriter.print(new LogEntry(pid, 'I', "logger", "needRotate: age>"+getMaxFileAgeSec()+" sec"));
							needRotate = true;
						}
						
						if(needRotate)
							openLogWriter();
					}
				}
			}
			catch (Exception e)
			{
				CsLogger.logErrorWithThrowable("logger","writeLogThread", e);
			}
		}
	}

	/**
	 * Queue size with hysteresis: above 10,000 entries one drop marker is queued and further
	 * entries are refused, and refusal lasts until the size falls below 5,000. Example: after an
	 * overflow, new entries are still dropped at 7,000 queued and accepted again at 4,999.
	 */
	private synchronized void enqueueEntry(LogEntry entry)
	{
		final int WARN_QUEUE_SIZE = 5000;
		final int MAX_QUEUE_SIZE = 10000;

		if(logQueue.size() > MAX_QUEUE_SIZE)
		{
			if(!droppingEntries) logQueue.add(new LogEntry(-1, 'E', "logger","...DROPPED LOG ENTRIES..."));
			droppingEntries = true;
		}
		else
		{
			if(logQueue.size() < WARN_QUEUE_SIZE)
				droppingEntries = false;

			if(!droppingEntries) logQueue.add(entry);
		}
	}

	/**
	 * Returns the ProcessRecord keyed by pid, creating one the first time; an existing record is
	 * returned even if the package or process name differ.
	 */
	protected final ProcessRecord getProcessReport(final String packageName, final String processName, final int pid, int uid)
	{
		ProcessRecord report;
		synchronized (processReports)
		{
			report = (ProcessRecord) processReports.get(pid);
			if(report != null)
			{
				String logMsg = "getProcessReport: return existing " + report;
			}
			else
			{
				report = new ProcessRecord(this,packageName,processName,pid,uid,(byte) 0);
				processReports.put(pid, report);
				String logMsg = "getProcessReport: return new " + report;
			}

		}
		return report;
	}

	/**
	 * Maps pid to ProcessRecord; access is synchronized on the map itself.
	 */
	static SparseArray processReports = new SparseArray();

	final void notifyCrashRefocus()
	{
		MsgHandler.send(context, new SandboxRefocusAfterCrash());
	}

	/**
	 * Builds a SendAppFail with package info, or an empty info holding only the name when the
	 * lookup fails, a summary of digest plus package and details prefixed by the build id, and
	 * broadcasts it as JSON with cmd send_to_server.
	 */
	public static void reportAppFailure(Context context, String details, String package_name, String digest)
	{
		CsLogger.logDebug(TAG,"sendServerLog %s,%s,%s",details,package_name,digest);

        BackendPersistentCommands.SendAppFail afe = new BackendPersistentCommands.SendAppFail();
        try
        {
            afe.app_info = com.dorbeno.install.PackageManagerBase.get().getPackageInfo(package_name, true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // create an empty object
            afe.app_info = new CSAPackageInfo();
            afe.app_info.package_name = package_name;
        }
        afe.summary = digest + " " + package_name;
        afe.details = "sandbox: " + VersionInfo.buildId + "\n" + details;
        
        String jsonMsg = JsonProvider.encode(afe);
        Intent intent = new Intent("dorbeno.action.CMD");
        intent.putExtra("message_extra",jsonMsg);
        intent.putExtra("cmd","send_to_server");
        sendCommandBroadcast(context,intent);
	}

	/**
	 * Asks the command receiver to upload logs for pkg; the comment extra is added only when
	 * given.
	 */
	private void uploadLogAfterCrash(String pkg, String comment)
	{
		Intent intent = new Intent("dorbeno.action.CMD");
		intent.putExtra("cmd","upload_log_after_crash");
		intent.putExtra("pkg",pkg);
		if(comment != null)
			intent.putExtra("comment", comment);
		sendCommandBroadcast(context, intent);
	}

	private static void sendCommandBroadcast(Context context, Intent intent)
	{
		CsLogger.logDebug(TAG, "sendIntent %s %s",intent,intent.getStringExtra("cmd"));
		// Only receivers holding dorbeno.permission.SANDBOX get the broadcast.
		context.sendBroadcast(intent,"dorbeno.permission.SANDBOX");
	}

	private static void logError(String s, Exception e)
	{
		Log.e(TAG,s,e);
	}

	static int logLevel = 0;
	static Class jniClass;
	/**
	 * Resolved on the first bindLocalSocket call and reused afterwards.
	 */
	static Method bindSocketMethod;
	static CSAPolicyManagerListener policyListener;

	/**
	 * Reads one client's entries until end of stream. Each read is parsed by mode: pid -1 uses
	 * readFromStream, the llog socket uses parse, others readPayload with the peer pid. Entries
	 * trigger self-test messages, crash and ANR uploads, refocus requests, failure reports and
	 * loader reports, then are enqueued when LogFilter allows. On exit the socket is closed and
	 * the process record is marked stopped, with a crash flag from a FATAL EXCEPTION marker or a
	 * recent stack trace line.
	 */
	static void runLoggerThread(LogServer server, ProcessRecord processRecord, String logTag, String packageName, LocalSocket socket, InputStream inputStream, int pid)
	{
		processRecord.reportStarted();
		long hintCrashSeen = -1;
		boolean crashSeen = false;
		int loggerNum = loggerThreadCount++;
		
		boolean dosLog = logTag.equals("cslog.llog");
		
		byte[] buf = new byte[5*1024];
		boolean reportStarted = false;
		try
		{
			server.enqueueEntry(new LogEntry(pid, 'I', "logger", "pkg: "+packageName+" proc: "+CsUtils.readProcessCmdline(pid)));

			for (;;)
			{
				// Each read is taken as one entry, so a client must send each entry in a single
				// write of at most 5 KB.
				int bytes = inputStream.read(buf);
				ByteArrayInputStream bis = new ByteArrayInputStream(buf, 0, bytes);
				LogEntry entry = new LogEntry();
				if(pid == -1)
				{
					// read whole entry at once
					entry.readFromStream(bis);
				}
				else if(dosLog)
				{
					// parse log entry into internal fields
					entry.parse(pid, bis);
				}
				else
				{
					// do not parse the log message
					entry.readPayload(pid,pid, bis);
				}
				
				// ====================================
				// Now implement various ACTIONS for crash/selftest/anr ...
				// ====================================
				
				// selftest message reporting
				if (entry.tag.equals("CsSelfTestTag"))
				{
					MsgHandler.send(server.context, new SelfTestLogMsg(entry.tag, entry.message, entry.pid));
				}

				if(entry.message.startsWith("dorbeno.action.CRASH"))
				{
					server.uploadLogAfterCrash(packageName, "Package '"+packageName+"' crashed");
					server.notifyCrashRefocus();
					// Marks that an upload was already requested, which suppresses the hint-based
					// upload at exit.
					reportStarted = true;
				}
				
				if(entry.message.startsWith(" Wrote stack traces"))
				{
					server.uploadLogAfterCrash(packageName, "ANR: "+packageName);
					reportStarted = true;
				}

				// check for crash start report
				if(entry.tag.equals("AndroidRuntime"))
				{
					// Any AndroidRuntime entry requests a refocus; FATAL EXCEPTION is a definite
					// crash, while a tab-at stack line is only a hint timed for the exit check.
					server.notifyCrashRefocus();
					if(entry.message.contains("FATAL EXCEPTION"))
					{
						crashSeen = true;
						CsLogger.logDebug(TAG, "loggerThread:%s definite crash marker: %s",loggerNum,entry.message);
						processRecord.reportStopped(true);
						reportAppFailure(server.context,entry.message,packageName,"application crash");
					}
					else if(entry.message.contains("\tat "))
					{
						hintCrashSeen = System.currentTimeMillis();
						CsLogger.logDebug(TAG, "loggerThread:%s hint crash marker: %s",loggerNum,entry.message);
						reportAppFailure(server.context,entry.message,packageName,"application crash");
					}
				}
				
				if (entry.tag.equals("CSU") && entry.message.startsWith("CS "))
				{
					CsLogger.logDebug(TAG, "Loader silent issue: %s:%s", entry.tag, entry.message);
					// Messages the cache reports as repeated are not reported again.
					if (!LoggerEntryCache.getInstance().isRepeatedMessage(entry.message))
					{
						reportAppFailure(server.context, entry.message, packageName, "Loader Silent Issue Report");
					}
				}

				if (entry.tag.equals("CSW"))
				{
					CsLogger.logDebug(TAG, "Loader splunk only issue: %s:%s", entry.tag, entry.message);
					if (!LoggerEntryCache.getInstance().isRepeatedMessage(entry.message))
					{
						CsLogger.sendSplunkReport(server.context, entry.message, packageName, "Loader splunk only Issue Report");
					}
				}

				if (entry.tag.equals("CSBUG"))
				{
					CsLogger.logDebug(TAG, "Workspace silent issue: %s:%s", entry.tag, entry.message);
					// CSBUG entries are reported each time, without the repeat check.
					reportAppFailure(server.context, entry.message, packageName, "Workspace Silent Issue Report");
				}

				if (LogFilter.isLoggable(entry.priority,entry.tag))
				{
					server.enqueueEntry(entry);
				}

			}
		}
		catch (EOFException e)
		{
			// connection closed by client
		}
		catch (IOException e)
		{
			logError("loggerThread:" + loggerNum + " exception", e);
		}
		finally
		{
			if (socket != null)
				CsUtils.closeLocalSocket(socket);
			// a recent stack trace line counts as a crash unless a report was already started
			boolean hintCrash = !reportStarted && System.currentTimeMillis()-hintCrashSeen<60*1000;
			boolean crash = crashSeen || hintCrash;
			String dbgCrash = crash ? "CRASH" : "";
			if(crash)
				server.uploadLogAfterCrash(packageName,"crash: "+packageName);
			// The record is marked as crashed also when an upload was already started while
			// reading.
			processRecord.reportStopped(crash || reportStarted);
		}
	}

	/**
	 * Same reading and parsing as runLoggerThread, but entries are discarded, so a client of a
	 * package outside allowedPackages is drained until it disconnects; only the connection line is
	 * logged.
	 */
	static void runDummyLoggerThread(LogServer server, String logTag, String packageName, LocalSocket socket, InputStream inputStream, int pid)
	{
		int loggerNum = loggerThreadCount++;
		boolean dosLog = logTag.equals("cslog.llog");

		byte[] buf = new byte[5*1024];
		try
		{
			server.enqueueEntry(new LogEntry(pid, 'I', "logger", "dummy pkg: "+packageName+" proc: "+CsUtils.readProcessCmdline(pid)));

			// entries of packages that are not allowed are read and dropped
			for (;;)
			{
				int bytes = inputStream.read(buf);
				ByteArrayInputStream bis = new ByteArrayInputStream(buf, 0, bytes);

				LogEntry entry = new LogEntry();

				if(pid == -1)
				{
					entry.readFromStream(bis);
				}
				else if(dosLog)
				{
					entry.parse(pid, bis);
				}
				else
				{
					entry.readPayload(pid,pid, bis);
				}
			}
		}
		catch (EOFException e)
		{
			// connection closed by client
		}
		catch (IOException e)
		{
			logError("loggerThread:" + loggerNum + " exception", e);
		}
		finally
		{
			if (socket != null)
				CsUtils.closeLocalSocket(socket);
		}
	}

	static List allowedPackages;

	/**
	 * Stops any earlier listener of the same name by interrupting it, closing its socket and
	 * waiting up to 1 s, binds a new server socket, natively when jni is true, and starts its
	 * accept thread. It then requires a valid log folder and, on the first call only, opens the
	 * log file and starts the writer thread, so initLogFolder must run first.
	 */
	public final void initServerListener(final String serverName, boolean jni)
			throws IOException
	{
		CsLogger.logDebug(TAG,"initServerListener(%s)",serverName);

		ListenerThread thread = (ListenerThread) serverListeners.remove(serverName);
		if (thread != null)
		{
			thread.interrupt();
			try
			{
				thread.socket.close();
				thread.join(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
		
		try
		{
			final LocalServerSocket serverSocket = jni?LogServer.bindLocalSocket(serverName):new LocalServerSocket(serverName);
			thread = new LogServer$7(this,serverSocket,"accept: "+serverName,serverName,serverSocket);
			
			thread.start();
			// Only a listener that started is recorded, so a failed bind leaves no entry for that
			// name.
			serverListeners.put(serverName, thread);
		}
		catch (Exception e)
		{
			// a host without local sockets (nor the sandbox's native binder) leaves the writer running
			logError("initServerListener: cannot listen on " + serverName, e);
		}
		
		CsLogger.logDebug(TAG,"initLogWriter");
		if (logFolder == null || !logFolder.isDirectory())
			throw new IOException("Invalid log folder: "+logFolder);

		if (writeThread == null)
		{
			openLogWriter();
			writeThread = new LogServer$8(this, "log2");
			writeThread.start();
		}
	}
	
	/**
	 * Loads the Jni class and its bindLocalSocketFD method reflectively once, binds the name
	 * prefixed with @ and wraps the returned descriptor; any failure becomes a RuntimeException,
	 * which initServerListener catches and logs.
	 */
	private static LocalServerSocket bindLocalSocket(String name) throws IOException
	{
		FileDescriptor fd;
		try
		{
			if (bindSocketMethod == null)
			{
				jniClass = Class.forName("com.dorbeno.jni.Jni");
				bindSocketMethod = jniClass.getMethod("bindLocalSocketFD", String.class, char.class);
			}
			fd = (FileDescriptor) bindSocketMethod.invoke(null, "@" + name, 'S');
		}
		catch (Throwable e)
		{
			throw new RuntimeException(e);
		}
		return new LocalServerSocket(fd);
	}

	/**
	 * Accept loop for one listener: ends the VM when the logger becomes disabled and returns after
	 * closing the server socket when accept fails. For each client it reads peer uid and pid,
	 * names it by the first package of the uid or the process command line, and admits only peers
	 * signed like this app or passing verifyMdmSignature; admitted sockets go to a new reader
	 * thread.
	 */
	static void acceptConnectionsThread(LogServer server, String serverName, LocalServerSocket serverSocket)
	{
		for (;;)
		{
			if(DebugPrefs.isLoggerDisabled())
			{
				// exit VM if server becomes disabled
				System.exit(1);
			}

			LocalSocket clientSocket = null;
			int pid = -1;
			try
			{
				clientSocket = serverSocket.accept();
			}
			catch (IOException e)
			{
				logError("accept failed", e);
				try
				{
					serverSocket.close();
				}
				catch (IOException e1)
				{
				}
				return;
			}

			try
			{
				int uid = clientSocket.getPeerCredentials().getUid();
				pid = clientSocket.getPeerCredentials().getPid();

				String[] pkg = server.packageManager.getPackagesForUid(uid);
				// A shared uid can map to several packages; only the first is used.
				String logPkg = pkg == null || pkg.length == 0 ? null : pkg[0];
				if (logPkg == null)
					logPkg = CsUtils.readProcessCmdline(pid);
				String processName = CsUtils.readProcessCmdline(pid);
				
				if (server.packageManager.checkSignatures(uid, android.os.Process.myUid()) != PackageManager.SIGNATURE_MATCH
						&& !verifyMdmSignature(logPkg, server.packageManager, uid))
				{
					String dropMessage = "acceptConnectionsThread: drop connection - wrong cert for pid=" + pid + " uid=" + uid + " pkg=" + logPkg;
					// the socket is closed in finally
					continue;
				}
				String connectMessage = "acceptConnectionsThread: connected from " + logPkg;

				InputStream is = clientSocket.getInputStream();

				new LogServer$2(server,"loggerthread",logPkg,processName, pid, uid, serverName, clientSocket, is).start();
				// the logger thread owns the socket from now on
				clientSocket = null;
			}
			catch (Exception e)
			{
				logError("acceptConnectionsThread: pid=" + pid + " exception: ", e);
				e.printStackTrace();
			}
			finally
			{
				if (clientSocket != null)
					try
					{
						clientSocket.close();
					}
					catch (IOException e)
					{
					}
			}
		}
	}

	public static byte charToLevel(char c)
	{
		byte b = 0;
		for (int i = 0; i < levelChars.length; i++)
		{
			if (levelChars[i] == c)
			{
				b = (byte) i;
				break;
			}
		}
		return b;
	}

	/**
	 * Sends a SetLogLevel message; the LogServer$4 handler stores the level.
	 */
	public static void setLogLevel(Context context, int logLevel)
	{
		SetLogLevel slm = new SetLogLevel();
		slm.logLevel = logLevel;
		MsgHandler.send(context, slm);
	}
	/**
	 * Accepts only one fixed package name that holds the MDM_CLIENT permission and whose first
	 * signature, in character form, equals the embedded certificate string; any other case logs
	 * details and returns false.
	 */
	static boolean verifyMdmSignature(String packageName, PackageManager packageManager, int uid)
	{
		CsLogger.logVerbose(TAG, "isMdmApk: "+packageName + " uid: " + uid);
				
		PackageInfo packageInfo;
		try
		{
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			CsLogger.logVerboseWithThrowable(TAG, "error getting mdm apk certification, ", e);
			return false;
		}
		if (packageInfo == null)
		{
			CsLogger.logVerbose(TAG, "couldn't get package info for " + packageName + " aborting mdm log");
			return false;
		}
		
		Signature[] sigs = packageInfo.signatures;
		final String mdmSignature = "308204d4308203bca003020102020900d20995a79c0daad6300d06092a864886f70d01010505003081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d301e170d3131303632323132323531325a170d3338313130373132323531325a3081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d30820120300d06092a864886f70d01010105000382010d00308201080282010100c986384a3e1f2fb206670e78ef232215c0d26f45a22728db99a44da11c35ac33a71fe071c4a2d6825a9b4c88b333ed96f3c5e6c666d60f3ee94c490885abcf8dc660f707aabc77ead3e2d0d8aee8108c15cd260f2e85042c28d2f292daa3c6da0c7bf2391db7841aade8fdf0c9d0defcf77124e6d2de0a9e0d2da746c3670e4ffcdc85b701bb4744861b96ff7311da3603c5a10336e55ffa34b4353eedc85f51015e1518c67e309e39f87639ff178107f109cd18411a6077f26964b6e63f8a70b9619db04306a323c1a1d23af867e19f14f570ffe573d0e3a0c2b30632aaec3173380994be1e341e3a90bd2e4b615481f46db39ea83816448ec35feb1735c1f3020103a382010b30820107301d0603551d0e04160414932c3af70b627a0c7610b5a0e7427d6cfaea3f1e3081d70603551d230481cf3081cc8014932c3af70b627a0c7610b5a0e7427d6cfaea3f1ea181a8a481a53081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d820900d20995a79c0daad6300c0603551d13040530030101ff300d06092a864886f70d01010505000382010100329601fe40e036a4a86cc5d49dd8c1b5415998e72637538b0d430369ac51530f63aace8c019a1a66616a2f1bb2c5fabd6f313261f380e3471623f053d9e3c53f5fd6d1965d7b000e4dc244c1b27e2fe9a323ff077f52c4675e86247aa801187137e30c9bbf01c567a4299db4bf0b25b7d7107a7b81ee102f72ff47950164e26752e114c42f8b9d2a42e7308897ec640ea1924ed13abbe9d120912b62f4926493a86db94c0b46f44c6161d58c2f648164890c512dfb28d42c855bf470dbee2dab6960cad04e81f71525ded46cdd0f359f99c460db9f007d96ce83b4b218ac2d82c48f12608d469733f05a3375594669ccbf8a495544d6c5701e9369c08c810158";
		
		if (!"com.dorbeno.mdm.samsung".equals(packageName)
			|| packageManager.checkPermission("com.dorbeno.mdm.MDM_CLIENT", packageName) != PackageManager.PERMISSION_GRANTED
			|| sigs == null || sigs.length == 0
			|| !mdmSignature.equals(sigs[0].toCharsString()))
		{
			CsLogger.logVerbose(TAG, "mdm apk not connected to logserver");						
			CsLogger.logVerboseFormatted(TAG, "mdm apk stats:\nname - %s\nsignature_count - %d", packageName, sigs == null ? 0 : sigs.length);
			
			if (sigs != null && sigs.length > 0)
			{
				//check if signature compliant
				CsLogger.logVerbose(TAG, "signature compliant - " + mdmSignature.equals(sigs[0].toCharsString()));
				if (!mdmSignature.equals(sigs[0].toCharsString()))
				{
					CsLogger.logVerbose(TAG, "mdm signature - " + sigs[0].toCharsString());
					CsLogger.logVerbose(TAG, "expected signature - " + mdmSignature);
				}
			}
											
			return false;
		}

		CsLogger.logVerbose(TAG, "mdm apk connecting to logserver");
		return true;
	}

	public final static String TAG = "LogServer";
	/**
	 * The array index is the level value that charToLevel returns.
	 */
	static char levelChars[] = { '0', '1', 'V', 'D', 'I', 'W', 'E', 'F' };
	/**
	 * Matches eight digits, a dash and six digits, the timestamp form used in log file names.
	 */
	static Pattern timestampPattern = Pattern.compile("(####)(##)(##)-(##)(##)(##)".replaceAll("#", "\\d"));
}
