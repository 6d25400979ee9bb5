/*
 * Keeps a persistent SQLite table of download commands, one row per package name, and links each
 * row to a DownloadManager download through its download id. Callers run init once and then use
 * getInstance. startDownload enqueues the network URI with DownloadManager, stores the returned id
 * through saveCommand, and then rereads the row to confirm it was written. saveCommand and
 * changeUri also push an app state into CSAAppManager, chosen from the form of the URI. On
 * construction in the process whose name ends with ":netui", rows and downloads that no longer
 * match each other are pruned.
 */
package com.dorbeno.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.DownloadInfo;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.install.DownloadSequenceManager;
import com.dorbeno.install.DownloadStatus;
import com.dorbeno.state.AppInfo;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public final class CommandManager {
	/**
	 * Set only by init; getInstance returns null until init has run.
	 */
	private static CommandManager instance;

	/**
	 * Schema version handed to CommandsDbHelper; its upgrade steps branch on old versions below 6
	 * and below 9.
	 */
	static int databaseVersion = 9;
	/**
	 * Created lazily by getDbHelper, so read it through that method rather than directly.
	 */
	CommandsDbHelper dbHelper;
	Context context;
	/**
	 * DownloadManager instance cached on the first startDownload call.
	 */
	private DownloadManager packageDb;

	/**
	 * Synchronized so that concurrent first calls build only one instance; a context passed on any
	 * later call is ignored.
	 */
	public static synchronized void init(Context context) {
		if(instance == null) {
			instance = new CommandManager(context);
		}
	}

	private CommandManager(Context context) {
		this.context = context;
		// Pruning runs inside the constructor, so it finishes during init, before getInstance can
		// return the object.
		removeZombieCommands();
	}

	public static CommandManager getInstance() {
		return instance;
	}

	/**
	 * Works in two passes. The first removes each download that has no command row and records
	 * every download id it sees. The second deletes any row that is pending without a matching
	 * download, or that claims a downloaded file which does not exist. Only the process ending in
	 * ":netui" does this work.
	 */
	private void removeZombieCommands() {
		if(CsUtils.currentProcessName() == null ||
				!CsUtils.currentProcessName().endsWith(":netui")) {
			return;
		}

		HashSet<Long> downloading = new HashSet<Long>();

		for(DownloadInfo i : DownloadManager.getInstance().getDownloads()) {
			DownloadCommand command = getByDownloadId(i.downloadId);
			if(command == null) {
				DownloadManager.getInstance().removeDownload(i.downloadId);
			}

			downloading.add(i.downloadId);
		}

		for(DownloadCommand command : getAllCommands()) {
			// isPending comes from DownloadCommand; a pending row counts as a zombie here when its
			// download id is missing from the current download list.
			boolean isDownloadingInProgress = command.isPending() && !downloading.contains(command.downloadId);
			if(isDownloadingInProgress) {
				// there's no record of such download
				CsLogger.logVerbose("commands", "found zombie command " + command);
			}

			boolean isDone = DownloadCommand.isDownloadedUri(command.uri);
			boolean isDownloadedFileExists = isDone && new File(command.uri.replace("file://", "")).exists();

			if(isDone && !isDownloadedFileExists) {
				// though the command says it's downloaded, there's no file
				CsLogger.logVerbose("commands", "found downloaded command with no file" + command);
			}

			boolean isZombie = isDownloadingInProgress || (isDone && !isDownloadedFileExists);
			if(isZombie) {
				// Deletes by download id, so every row that carries that id is removed.
				deleteByDownloadId(command.downloadId);
			}
		}
	}

	/**
	 * Runs clearCommands and cleanDownloadFolder on a new named thread, then records the finish
	 * time under "commands_last_clear"; the call itself returns at once.
	 */
	public final void clearAsync() {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				clearCommands();
				cleanDownloadFolder(context);
				Prefs.getPrefs().putLong("commands_last_clear", System.currentTimeMillis());
			}
		}, "Clear Commands DB").start();
	}

	public final void clearCommands() {
		CsLogger.logVerbose("commands", "clearing commands DB");

		// removeCommand gets deleteFile false because the file is deleted here instead, for any
		// URI whose stripped path exists.
		for(DownloadCommand toRemove : getAllCommands()) {
			File file = new File(CsUtils.stripFileScheme(toRemove.uri));
			removeCommand(toRemove.packageName, false);
			if(file.exists()) {
				boolean success = file.delete();
				CsLogger.logVerbose("commands", "deleting " + file.getAbsolutePath() + " success : " + success);
			}
		}
	}

	/**
	 * Builds a mandatory command whose local and network URI are both cmdParams. It starts with
	 * the flag false, which reaches saveCommand as setState, so the app state is not updated.
	 */
	public final synchronized void addCommand(String packageName, String title, String cmdParams) {
		startDownload(new DownloadCommand(packageName, cmdParams, cmdParams, title, null, null, null, true), false);
	}

	/**
	 * Saves the row with the app state updated but never calls DownloadManager itself. For a
	 * non-market URI it asks DownloadSequenceManager to start its next downloads; a market URI is
	 * only logged.
	 */
	public final void enqueue(DownloadCommand command) {
		saveCommand(command, true);
		if(CsUtils.isMarketUrl(command)) {
			CsLogger.logVerbose("commands", "added market app: " + command.packageName);
		} else {
			CsLogger.logVerbose("commands", "downloading : " + command);
			DownloadSequenceManager.getInstance().startNextDownloads();
		}
	}

	/**
	 * Same path as addCommand, except that the app state is updated when the row is saved.
	 */
	public final synchronized void download(DownloadCommand command) {
		startDownload(command, true);
	}

	private synchronized void startDownload(DownloadCommand command, boolean prioritize) {
		if(packageDb == null) {
			packageDb = DownloadManager.getInstance();
		}

		// An existing DownloadManager entry decides between skipping and restarting. If that entry
		// is running on the same network URI, the method returns with nothing saved; any other
		// entry is removed before the new enqueue.
		DownloadInfo info = packageDb.getDownloadInfo(command.packageName);
		boolean isCommandModified = info != null;
		if(isCommandModified) {
			String commandUri = command.networkUri;
			boolean isDownloading = info.status == DownloadStatus.Running;
			boolean downloadingCurrentUri = commandUri.equals(info.uri);

			if(downloadingCurrentUri && isDownloading) {
				CsLogger.logVerbose("commands", "uri for package %s hasn't changed (%s) ignoring");
				return;
			} else {
				packageDb.removePackageDownload(command.packageName);
			}
		}

		// The id is stored on the command before saving, and getByDownloadId later matches on that
		// id.
		command.downloadId = packageDb.enqueue(command.networkUri, command.packageName, command.packageName);
		CsLogger.logInfoFormatted("commands", "starting download pkg=%s uri=%s id=%d", command.packageName, command.networkUri, command.downloadId);
		boolean success = saveCommand(command, prioritize);
		CsLogger.logInfoFormatted("commands", "starting download pkg=%s uri=%s id=%d success=" + success, command.packageName, command.networkUri, command.downloadId);

		// Rereads the row by the new id. A missing row is reported as a bug together with a dump
		// of every command, but the method still returns normally.
		if(getByDownloadId(command.downloadId) == null) {
			Exception e = new Exception(String.format("cmd for %s id %d is not present in db", command.packageName, command.downloadId));
			logAllCommands();
			CsLogger.reportBug(e);
		}
	}

	public final void logAllCommands() {
		for(DownloadCommand cmd : getAllCommands()) {
			CsLogger.logVerbose("commands", cmd.toString());
		}
	}

	/**
	 * report on list of commands
	 */
	public final String getStatusReport() {
		// Three buffers keep the report ordered: done first, then in progress (non-zero id), then
		// waiting (id 0). For example, rows C with id 0, B with id 7 and A done give lines for A,
		// B, C in that order, whatever the table order.
		StringBuffer doneDownloads = new StringBuffer();
		StringBuffer ongoingDownloads = new StringBuffer();
		StringBuffer others = new StringBuffer();
		ArrayList<DownloadCommand> cmds = getAllCommands();
		for(DownloadCommand cmd : cmds) {
			if(DownloadCommand.isDownloadedUri(cmd.uri)) {
				doneDownloads.append(cmd.packageName + ", download status: Done\n");
			} else if(cmd.downloadId != 0) {
				ongoingDownloads.append(cmd.packageName + ", download status: In Progress, (id =" + cmd.downloadId + ")\n");
			} else {
				others.append(cmd.packageName + " download status: Waiting\n");
			}
		}
		doneDownloads.append(ongoingDownloads).append(others);
		return doneDownloads.toString();
	}

	/**
	 * @return number of pending commands
	 */
	public final int countPendingCommands() {
		// Loads every row and counts those for which isPending is true.
		return ListUtils.filter(getAllCommands(), new Predicate() {
			@Override
			public final boolean test(Object item) {
				return ((DownloadCommand) item).isPending();
			}
		}).size();
	}

	/**
	 * Reads every row with no filter and no ordering; it is synchronized with the other table
	 * methods on this instance.
	 */
	public final synchronized ArrayList<DownloadCommand> getAllCommands() {
		ArrayList<DownloadCommand> list = new ArrayList<DownloadCommand>();
		CsLogger.logVerbose("commands", "getAllCommands");
		Cursor cursor = getDbHelper().getReadableDatabase().query(getTableName(), null, null, null, null, null, null);

		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					do {
						String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
						String uri = cursor.getString(cursor.getColumnIndex("uri"));
						String network_uri = cursor.getString(cursor.getColumnIndex("network_uri"));
						String title = cursor.getString(cursor.getColumnIndex("title"));
						String loader_version = cursor.getString(cursor.getColumnIndex("loader_version"));
						String generator_version = cursor.getString(cursor.getColumnIndex("generator_version"));
						String m_hash = cursor.getString(cursor.getColumnIndex("m_hash"));
						// is_mandatory is stored as an integer, and only the value 1 reads as
						// true.
						boolean is_mandatory = cursor.getInt(cursor.getColumnIndex("is_mandatory")) == 1;
						int retries_counter = cursor.getInt(cursor.getColumnIndex("retries_counter"));
						long download_id = cursor.getLong(cursor.getColumnIndex("download_id"));
						DownloadCommand command = new DownloadCommand(packageName, uri, network_uri, title, loader_version, generator_version, m_hash, is_mandatory, retries_counter, download_id);
						list.add(command);
					} while(cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	public final synchronized DownloadCommand getByDownloadId(long downloadId) {
		CsLogger.logVerbose("commands", "getting command with download id: " + downloadId);
		return queryCommand("download_id=" + downloadId);
	}

	public final synchronized DownloadCommand getByPackage(String packageName) {
		// String.valueOf turns a null name into the text "null" before escaping, so the where
		// clause never holds a bare null.
		return queryCommand("package_name=" + DatabaseUtils.sqlEscapeString(String.valueOf(packageName)));
	}

	/**
	 * @return the last matching command, or null if none matches
	 */
	private synchronized DownloadCommand queryCommand(String whereClause) {
		// Each matching row overwrites command, so the last row wins; since package_name is the
		// primary key, a package query matches at most one row.
		Cursor cursor = getDbHelper().getReadableDatabase().query(getTableName(), null, whereClause, null, null, null, null);
		if (cursor == null) return null;

		DownloadCommand command = null;
		try {
			if (cursor.moveToFirst()) {
				do {
					String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
					String uri = cursor.getString(cursor.getColumnIndex("uri"));
					String network_uri = cursor.getString(cursor.getColumnIndex("network_uri"));
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String loader_version = cursor.getString(cursor.getColumnIndex("loader_version"));
					String generator_version = cursor.getString(cursor.getColumnIndex("generator_version"));
					String m_hash = cursor.getString(cursor.getColumnIndex("m_hash"));
					boolean is_mandatory = cursor.getInt(cursor.getColumnIndex("is_mandatory")) == 1;
					int retries_counter = cursor.getInt(cursor.getColumnIndex("retries_counter"));
					long download_id = cursor.getLong(cursor.getColumnIndex("download_id"));
					command = new DownloadCommand(packageName, uri, network_uri, title, loader_version, generator_version, m_hash, is_mandatory, retries_counter, download_id);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return command;
	}

	/**
	 * set Uri of an already existing download command
	 */
	public final synchronized boolean changeUri(String packageName, String uri) {
		CsLogger.logDebug("commands", "changing uri of package " + packageName + " to " + uri);
		// The app state is changed before the update, even when no row exists for the package.
		updateAppState(packageName, uri);
		ContentValues values = new ContentValues();
		values.put("uri", uri);
		// True only if at least one row was updated.
		return getDbHelper().getWritableDatabase().update(getTableName(), values, "package_name=" + DatabaseUtils.sqlEscapeString(String.valueOf(packageName)), null) > 0;
	}

	/**
	 * @param setState
	 * 			whether to update the app state
	 */
	public final synchronized boolean saveCommand(DownloadCommand command, boolean setState) {
		CsLogger.logDebug("commands", "adding persistent command " + command.packageName + " with id " + command.downloadId + ", uri " + command.uri);
		if(setState) {
			updateAppState(command.packageName, command.uri);
		}

		ContentValues values = new ContentValues();
		values.put("package_name", command.packageName);
		values.put("uri", command.uri);
		values.put("network_uri", command.networkUri);
		// A null or empty title is stored as the package name.
		values.put("title", TextUtils.isEmpty(command.title) ? command.packageName : command.title);
		values.put("loader_version", command.loaderVersion);
		values.put("generator_version", command.generatorVersion);
		values.put("m_hash", command.mHash);
		values.put("is_mandatory", command.isMandatory);
		values.put("retries_counter", command.retriesCounter);
		values.put("download_id", command.downloadId);
		// replace inserts a new row or overwrites the row with the same package_name primary key,
		// so saving a package again discards its old download id.
		return getDbHelper().getWritableDatabase().replace(getTableName(), null, values) > 0;
	}

	/**
	 * @param deleteFile
	 * 			also delete downloaded file (if present)
	 * @return number of deleted rows
	 */
	public final synchronized int removeCommand(String packageName, boolean deleteFile) {
		CsLogger.logDebug("commands", "remove(%s)", packageName);
		if(deleteFile) {
			DownloadCommand command = getByPackage(packageName);
			if(command != null && command.uri != null && DownloadCommand.isDownloadedUri(command.uri)) {
				deleteFile(new File(command.uri.replace("file://", "")));
			}
		}

		// Binds the name as an argument here, whereas getByPackage escapes it into the clause.
		return getDbHelper().getWritableDatabase().delete(getTableName(), "package_name=?", new String[]{packageName});
	}

	private synchronized int deleteByDownloadId(long downloadId) {
		CsLogger.logDebug("commands", "remove(%d)", downloadId);
		return getDbHelper().getWritableDatabase().delete(getTableName(), "download_id=?", new String[]{Long.toString(downloadId)});
	}

	/**
	 * Restore uri that is not the network uri (e.g. file:// )
	 * to the network uri on the app's download command.
	 */
	public final boolean resetToNetworkUri(String packageName) {
		DownloadCommand cmd = getByPackage(packageName);
		// False when no row exists; otherwise returns changeUri's result, which also resets the
		// app state from the network URI.
		return cmd != null && changeUri(packageName, cmd.networkUri);
	}

	private CommandsDbHelper getDbHelper() {
		if(dbHelper == null) {
			dbHelper = new CommandsDbHelper(this, context);
		}
		return dbHelper;
	}

	protected static String getDbName() {
		return "commands.db";
	}

	protected static String getTableName() {
		return "commands";
	}

	public static void cleanDownloadFolder(Context context) {
		// Deletes only ".apk" files directly inside the data dir's downloads folder; every other
		// file there is left in place.
		File folder = new File(context.getApplicationInfo().dataDir + "/downloads");

		if(!folder.exists()) {
			CsLogger.logVerbose("commands", "download folder doesn't exist. exiting");
			return;
		}

		for(File file : folder.listFiles()) {
			if(file.getName().endsWith(".apk")) {
				deleteFile(file);
			}
		}
	}

	private static void deleteFile(File file) {
		boolean deleted = file.delete();
		CsLogger.logInfo("commands", String.format("file %s deleted, success - %b", file.getAbsolutePath(), deleted));
	}

	private static void updateAppState(String packageName, String uri) {
		AppInfo appInfo = CSAAppManager.getInstance().getAppInfo(CsUtils.stripDorbenoPrefix(packageName));
		if(CsUtils.matchesDorbenoPrefix(packageName) && appInfo.state.isOffMarketPendingOrUpdate()) {
			CsLogger.logVerbose("commands", "aborting loader state update for package " + packageName + " state " + appInfo.state);
		} else if(!CSAAppManager.isEligiblePackage(packageName)) {
			CsLogger.logVerbose("commands", "aborting update for stateless package -" + packageName);
		} else if(uri != null && (uri.startsWith("file://") || uri.startsWith("/") || uri.startsWith("market://"))) {
			CSAAppManager.getInstance().setPackageState(CsUtils.stripDorbenoPrefix(packageName),
					isManagedByCsa(packageName) ? AppState.PendingInstall : AppState.OffMarketAppPendingInstall);
		} else {
			CSAAppManager.getInstance().setPackageState(CsUtils.stripDorbenoPrefix(packageName),
					isManagedByCsa(packageName) ? AppState.WaitingForUpdate : AppState.OffMarketAppNeedsUpdate);
		}
	}

	private static boolean isManagedByCsa(String packageName) {
		// Managed means the prefix matches, or CsUtils reports the package as a default or sandbox
		// package.
		return CsUtils.matchesDorbenoPrefix(packageName) || CsUtils.isDefaultPackage(packageName) || CsUtils.isSandboxPackage(packageName);
	}
}
