/*
 * One-shot handler: the first message it receives makes the service send its saved passcode, and
 * then the handler unregisters itself.
 */
package com.dorbeno.net;

import android.content.Context;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgHandler;

final class DorbenoServerService$21 extends MsgHandler
{

	DorbenoServerService$21(DorbenoServerService paramDorbenoServerService, Context context, Class class1)
	{
		super(context, class1);
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		DorbenoServerService.sendSavedPasscode(service);
		unregister();
	}

	final DorbenoServerService service;
}
