/*
 * Listener that starts the MDM installer service with the application context on every message;
 * the message content is ignored, so each delivery issues another startService call.
 */
package com.dorbeno.net;

import android.content.Intent;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.mdm.MdmInstallerService;
import com.dorbeno.util.CsLogger;

final class DorbenoServerService$10 implements MsgListener
{
	DorbenoServerService$10(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg paramMsg)
	{
		CsLogger.logDebug("csnet", "starting mdm service", new Object[0]);
		this.service.startService(new Intent(this.service.getApplicationContext(), MdmInstallerService.class));
	}

	final DorbenoServerService service;
}
