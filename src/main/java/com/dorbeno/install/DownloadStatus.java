package com.dorbeno.install;

/**
 * State of a download, one value for each STATUS_* of the system download manager.
 */
public enum DownloadStatus
{
	Pending(android.app.DownloadManager.STATUS_PENDING),
	Running(android.app.DownloadManager.STATUS_RUNNING),
	Paused(android.app.DownloadManager.STATUS_PAUSED),
	Successful(android.app.DownloadManager.STATUS_SUCCESSFUL),
	Failed(android.app.DownloadManager.STATUS_FAILED);

	final int status;

	DownloadStatus(int status)
	{
		this.status = status;
	}

	/**
	 * An unknown status counts as pending.
	 */
	static DownloadStatus fromStatus(int status)
	{
		for (DownloadStatus s : values())
		{
			if (s.status == status)
				return s;
		}
		return Pending;
	}
}
