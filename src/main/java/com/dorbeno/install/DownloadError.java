package com.dorbeno.install;

/**
 * Why a download failed, one value for each ERROR_* reason of the system download manager.
 */
public enum DownloadError
{
	ErrorUnknown(android.app.DownloadManager.ERROR_UNKNOWN),
	ErrorFileError(android.app.DownloadManager.ERROR_FILE_ERROR),
	ErrorUnhandledHttpCode(android.app.DownloadManager.ERROR_UNHANDLED_HTTP_CODE),
	ErrorHttpDataError(android.app.DownloadManager.ERROR_HTTP_DATA_ERROR),
	ErrorTooManyRedirects(android.app.DownloadManager.ERROR_TOO_MANY_REDIRECTS),
	ErrorInsufficientSpace(android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE),
	ErrorDeviceNotFound(android.app.DownloadManager.ERROR_DEVICE_NOT_FOUND),
	ErrorCannotResume(android.app.DownloadManager.ERROR_CANNOT_RESUME),
	ErrorFileAlreadyExists(android.app.DownloadManager.ERROR_FILE_ALREADY_EXISTS);

	final int reason;

	DownloadError(int reason)
	{
		this.reason = reason;
	}

	/**
	 * An HTTP error reason holds the HTTP status itself (e.g. 404), which counts as an unhandled
	 * HTTP code. Any other unknown reason counts as ErrorUnknown.
	 */
	static DownloadError fromReason(int reason)
	{
		if (reason >= 400 && reason < 600)
			return ErrorUnhandledHttpCode;
		for (DownloadError e : values())
		{
			if (e.reason == reason)
				return e;
		}
		return ErrorUnknown;
	}
}
