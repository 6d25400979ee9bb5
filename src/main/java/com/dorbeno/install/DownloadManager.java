package com.dorbeno.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import dorbeno.api.downloads.DownloadCompletedMsg;
import dorbeno.api.ui.LoaderDownloadMessage;

import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.service.HandleDownloadsIntentService;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

import org.apache.http.client.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Process-wide wrapper over the system download manager. Each download is enqueued with the
 * package name as its title, so downloads are found again by package. A finished download is
 * handed to HandleDownloadsIntentService.
 */
public final class DownloadManager
{
	private static DownloadManager instance;

	private final Context context;
	private final android.app.DownloadManager systemManager;

	/**
	 * Only the first call creates the instance. getInstance returns null until this has run.
	 */
	public static synchronized void init(Context context)
	{
		if (instance == null)
		{
			instance = new DownloadManager(context.getApplicationContext());
		}
	}

	public static DownloadManager getInstance()
	{
		return instance;
	}

	private DownloadManager(Context context)
	{
		this.context = context;
		systemManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		// the system announces each finished download with its id
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context ctx, Intent intent)
			{
				long id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				CsLogger.logDebug("dmgr", "download complete id=%d", id);
				Intent handle = new Intent(ctx, HandleDownloadsIntentService.class);
				handle.putExtra("extra_download_id", id);
				ctx.startService(handle);
			}
		}, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public android.app.DownloadManager getSystemManager()
	{
		return systemManager;
	}

	/**
	 * When an apk of the package is stored from an earlier download, the server is asked only for
	 * a newer one; a "not modified" answer ends the download as failed.
	 */
	public long enqueue(String networkUri, String title, String description)
	{
		android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(networkUri));
		request.setTitle(title);
		request.setDescription(description);
		File stored = new File(HandleDownloadsIntentService.getDownloadFilePath(context, title));
		if (stored.exists())
		{
			request.addRequestHeader("If-Modified-Since", formatHttpDate(stored.lastModified()));
		}
		long id = systemManager.enqueue(request);
		CsLogger.logDebug("dmgr", "enqueued %s for %s id=%d", networkUri, title, id);
		return id;
	}

	/**
	 * @return the download with this id, or null if the system holds none
	 */
	public DownloadInfo getDownload(long downloadId)
	{
		List<DownloadInfo> infos = query(new android.app.DownloadManager.Query().setFilterById(downloadId));
		return infos.isEmpty() ? null : infos.get(0);
	}

	/**
	 * @return the newest download of the package, or null if there is none
	 */
	public DownloadInfo getDownloadInfo(String packageName)
	{
		DownloadInfo result = null;
		for (DownloadInfo info : getDownloads())
		{
			if (info.packageName != null && info.packageName.equals(packageName)
					&& (result == null || info.downloadId > result.downloadId))
			{
				result = info;
			}
		}
		return result;
	}

	public List<DownloadInfo> getDownloads()
	{
		return query(new android.app.DownloadManager.Query());
	}

	/**
	 * Downloads that have not finished yet, successfully or not.
	 */
	public List<DownloadInfo> getPendingDownloads()
	{
		List<DownloadInfo> pending = new ArrayList<DownloadInfo>();
		for (DownloadInfo info : getDownloads())
		{
			if (info.status != DownloadStatus.Successful && info.status != DownloadStatus.Failed)
			{
				pending.add(info);
			}
		}
		return pending;
	}

	/**
	 * Starts the queued download commands that have no download yet, e.g. once the connection is
	 * back.
	 */
	public void resumeDownloads()
	{
		CsLogger.logDebug("dmgr", "resuming downloads, %d pending", getPendingDownloads().size());
		DownloadSequenceManager.getInstance().startNextDownloads();
	}

	/**
	 * Also deletes the downloaded file. Returns the number of removed downloads.
	 */
	public int removeDownload(long downloadId)
	{
		return systemManager.remove(downloadId);
	}

	public void removePackageDownload(String packageName)
	{
		for (DownloadInfo info : getDownloads())
		{
			if (packageName.equals(info.packageName))
			{
				CsLogger.logDebug("dmgr", "removing download %d of %s", info.downloadId, packageName);
				removeDownload(info.downloadId);
			}
		}
	}

	private List<DownloadInfo> query(android.app.DownloadManager.Query query)
	{
		List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
		Cursor cursor = systemManager.query(query);
		if (cursor == null)
		{
			return infos;
		}
		try
		{
			while (cursor.moveToNext())
			{
				DownloadInfo info = new DownloadInfo();
				info.downloadId = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
				info.packageName = cursor.getString(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TITLE));
				info.status = DownloadStatus.fromStatus(cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS)));
				if (info.status == DownloadStatus.Failed)
				{
					info.error = DownloadError.fromReason(cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_REASON)));
				}
				info.uri = cursor.getString(cursor.getColumnIndex(info.status == DownloadStatus.Successful
						? android.app.DownloadManager.COLUMN_LOCAL_URI : android.app.DownloadManager.COLUMN_URI));
				info.totalSize = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				info.downloadedSize = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				info.max = (int) info.totalSize;
				info.progress = (int) info.downloadedSize;
				infos.add(info);
			}
		} finally
		{
			cursor.close();
		}
		return infos;
	}

	/**
	 * RFC 1123 date as HTTP headers carry it, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
	 */
	public static String formatHttpDate(long millis)
	{
		return DateUtils.formatDate(new Date(millis));
	}

	/**
	 * A finished download: the command now points at the local file, the loader screens are told,
	 * the sandbox is asked to copy a side-loaded app, and the policy services check for updates.
	 */
	public static void collectResult(Context ctx, DownloadCompletedMsg msg)
	{
		CsLogger.logDebug("csnet", "download complete for " + msg.package_name + " " + msg, new Object[0]);
		// The stored command URI gets a file scheme added, while onLoaderDownloaded below still
		// receives the raw uri.
		CommandManager.getInstance().changeUri(msg.package_name, CsUtils.addFileScheme(msg.uri));
		LoaderDownloadMessage loaderDownloadMessage = new LoaderDownloadMessage();
		loaderDownloadMessage.packageName = msg.package_name;
		MsgHandler.send(ctx.getApplicationContext(), loaderDownloadMessage);
		SideLoadManager.requestCopyApk(msg.package_name, msg.uri, ctx);
		new PolicyServices(ctx.getApplicationContext()).onLoaderDownloaded(msg.package_name, msg.uri);
	}
}
