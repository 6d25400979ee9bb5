/*
 * Casts each incoming message to ReportErrorMsg and forwards its text and error code to the
 * service's static client-error reporter; a message of any other type makes the cast throw.
 */
package com.dorbeno.net;

import dorbeno.api.ui.ReportErrorMsg;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;

final class DorbenoServerService$11
	implements MsgListener
{

	DorbenoServerService$11(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		ReportErrorMsg reportErrorMsg = (ReportErrorMsg)msg;
		DorbenoServerService.sendClientError(reportErrorMsg.msg, reportErrorMsg.errorCode);
	}

	final DorbenoServerService service;
}
