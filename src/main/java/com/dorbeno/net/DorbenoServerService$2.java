/*
 * Handles a set-passcode message by logging its arrival and passing the password and pin code to
 * sendPasscodeAndWait, which runs on the thread that delivers the message.
 */
package com.dorbeno.net;

import dorbeno.api.ui.SetPasscodeMessage;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.util.CsLogger;

final class DorbenoServerService$2
	implements MsgListener
{

	DorbenoServerService$2(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		SetPasscodeMessage setPasscodeMessage = (SetPasscodeMessage)msg;
		CsLogger.logVerbose("csnet", "Recieved set passcode msg");
		service.sendPasscodeAndWait(setPasscodeMessage.password, setPasscodeMessage.pincode);
	}

	final DorbenoServerService service;
}
