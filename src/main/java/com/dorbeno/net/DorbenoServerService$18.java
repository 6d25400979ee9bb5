package com.dorbeno.net;

import dorbeno.api.sandbox.SandboxUnlocked;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;

final class DorbenoServerService$18
	implements MsgListener
{

	DorbenoServerService$18(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		// Same space_unlocked report as the transaction-size path, but with flag false and the unlocked app's
		// name.
		DorbenoServerService.sendSpaceUnlocked(false, ((SandboxUnlocked)msg).appName);
	}

	final DorbenoServerService service;
}
