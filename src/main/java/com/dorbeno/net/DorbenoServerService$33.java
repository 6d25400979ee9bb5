/*
 * Reports a set VPN certificate to the backend as vpn_configured, with the message's version and a
 * fixed "success" status; the service's command channel is used directly, so it must be set by
 * then.
 */
package com.dorbeno.net;

import dorbeno.api.vpn.VpnCertificateSetMsg;

import com.dorbeno.api.Msg;
import com.dorbeno.client.BackendCommands;
import com.dorbeno.ipc.MsgListener;

final class DorbenoServerService$33
	implements MsgListener
{

	DorbenoServerService$33(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		VpnCertificateSetMsg vpnCertificateSetMsg = (VpnCertificateSetMsg)msg;
		service.commands.vpn_configured(new BackendCommands.VpnConfigured(vpnCertificateSetMsg.version, "success"));
	}

	final DorbenoServerService service;
}
