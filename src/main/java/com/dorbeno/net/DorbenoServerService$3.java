/*
 * Listener that asks the service to reconnect on every message, whatever the message's type or
 * content.
 */
package com.dorbeno.net;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;

final class DorbenoServerService$3
	implements MsgListener
{

	DorbenoServerService$3(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		service.reconnect();
	}

	final DorbenoServerService service;
}
