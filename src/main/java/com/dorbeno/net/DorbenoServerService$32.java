/*
 * Reports the configured Touchdown version to the backend through the service's command channel;
 * the channel is used directly, so it must already be set when this message arrives.
 */
package com.dorbeno.net;

import dorbeno.api.td.TouchdownConfigured;

import com.dorbeno.api.Msg;
import com.dorbeno.client.BackendCommands;
import com.dorbeno.ipc.MsgListener;

final class DorbenoServerService$32
	implements MsgListener
{

	DorbenoServerService$32(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		TouchdownConfigured touchdownConfigured = (TouchdownConfigured)msg;
		service.commands.touchdown_configured(new BackendCommands.TouchdownRes(touchdownConfigured.version));
	}

	final DorbenoServerService service;
}
