/*
 * Background thread that uploads the files named in a SendFiles request into a zip named from the
 * "upload-{date}" template with ".zip" appended; any exception is logged rather than propagated,
 * and the thread then ends.
 */
package com.dorbeno.net;

import com.dorbeno.client.BackendCallbacks;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.FileUploadClient;

import java.util.Arrays;

final class DorbenoServerService$26 extends Thread
{

	DorbenoServerService$26(DorbenoServerService paramDorbenoServerService, String paramString, BackendCallbacks.SendFiles sendfiles)
	{
		super(paramString);
		this.service = paramDorbenoServerService;
		files = sendfiles;
	}

	@Override
	public final void run()
	{
		String s;
		try
		{
			CsLogger.logDebug("csnet", "start FileUploader thread", new Object[0]);
			s = (new StringBuilder()).append(FileUploadClient.fillDate("upload-{date}")).append(".zip").toString();
			// include is a comma-separated list, e.g. "a,b" becomes two entries; list_only is
			// passed through unchanged.
			FileUploadClient.uploadFiles(Arrays.asList(files.include.split(",")), files.list_only, s);
		}
		catch (Exception exception)
		{
			CsLogger.logErrorWithThrowable("csnet", "initZipUpload exception", exception);
		}
	}

	private final BackendCallbacks.SendFiles files;
	private final DorbenoServerService service;
}
