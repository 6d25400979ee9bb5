/*
 * Reports an AnyConnect configuration result to the backend through the client's command channel,
 * with status "success" or "failed" and the message's version.
 */
package com.dorbeno.net;

import dorbeno.api.app.AnyConnectDone;

import com.dorbeno.api.Msg;
import com.dorbeno.client.BackendCommands;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgListener;

final class DorbenoServerService$7
	implements MsgListener
{

	DorbenoServerService$7(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		AnyConnectDone anyConnectDone = (AnyConnectDone)msg;
		BackendCommands.AnyConnectConfigured anyconnectconfigured = new BackendCommands.AnyConnectConfigured();
		String s;
		if (anyConnectDone.success)
			s = "success";
		else
			s = "failed";
		anyconnectconfigured.status = s;
		anyconnectconfigured.version = anyConnectDone.version;
		service.client.getCommands().anyconnect_configured(anyconnectconfigured);
		// The version is saved as the last VPN configuration only on success, so a failed attempt
		// leaves the stored version as it was.
		if (anyConnectDone.success)
			Prefs.setLastVpnConfVersion(anyConnectDone.version);
	}

	final DorbenoServerService service;
}
