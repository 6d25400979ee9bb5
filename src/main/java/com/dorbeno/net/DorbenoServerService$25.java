/*
 * Background thread that builds a dumpsys zip in memory and sends it to the backend as a
 * DumpSysSent persistent command. On success the zip bytes and their length are attached; on an
 * I/O failure the summary is replaced by the error text and no data is attached.
 */
package com.dorbeno.net;

import com.dorbeno.api.BackendPersistentCommands;
import com.dorbeno.dumpsys.DumpsysWriter;
import com.dorbeno.util.CsLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

final class DorbenoServerService$25 extends Thread
{

	DorbenoServerService$25(DorbenoServerService paramDorbenoServerService, String paramString)
	{
		super(paramString);
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void run()
	{
		CsLogger.logVerbose("csnet", "sending dumpsys");
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		ZipOutputStream zipoutputstream = new ZipOutputStream(bytearrayoutputstream);
		BackendPersistentCommands.DumpSysSent dumpsyssent = new BackendPersistentCommands.DumpSysSent();
		dumpsyssent.summary = "CSDumpsys uploaded";
		try
		{
			DumpsysWriter.generate(service.getApplicationContext(), zipoutputstream);
			// The zip stream is closed before the buffer is read because closing writes the
			// archive's trailing records; reading earlier would produce an incomplete zip.
			zipoutputstream.close();
			dumpsyssent.zip_data = bytearrayoutputstream.toByteArray();
			dumpsyssent.zip_data_length = bytearrayoutputstream.size();
		}
		catch (IOException ioexception)
		{
			String s = String.format("Couldn't dump sys, with exception= %s", new Object[] {
				ioexception
			});
			CsLogger.logDebug("csnet", s, new Object[0]);
			dumpsyssent.summary = s;
			dumpsyssent.zip_data = null;
			dumpsyssent.zip_data_length = 0;
		}
		Object obj;
		Object aobj[];
		// Only a placeholder is logged, never the zip bytes.
		if (dumpsyssent.zip_data == null)
			obj = "null";
		else
			obj = "blob...";
		aobj = new Object[] {
			null, obj
		};
		aobj[0] = dumpsyssent.summary;
		CsLogger.logDebug("csnet", "second setting of info.summary=%s, info.zip_date=%s", aobj);
		DorbenoServerService.getPersistentCommands().dumpsys_sent(dumpsyssent);
	}

	private final DorbenoServerService service;
}
