package com.dorbeno.install;

/**
 * One download of the system download manager as DownloadManager reads it. The package name is
 * the title the download was enqueued with.
 */
public class DownloadInfo
{
	public long downloadId;
	public String packageName;
	public DownloadStatus status;
	/**
	 * Set only for a failed download.
	 */
	public DownloadError error;
	/**
	 * The local file (content://downloads/... or file:///cache/...) once successful, the network
	 * uri before that.
	 */
	public String uri;
	public long totalSize;
	public long downloadedSize;
	/**
	 * downloadedSize and totalSize as progress bar values.
	 */
	public int progress;
	public int max;

	@Override
	public String toString()
	{
		return "DownloadInfo{id=" + downloadId + ", package=" + packageName + ", status=" + status + ", error=" + error
				+ ", uri=" + uri + ", " + downloadedSize + "/" + totalSize + "}";
	}
}
