/*
 * Stores the self-test outcome in the service's static serverHash field: the failure reason when
 * one is present, otherwise the literal "passed". Each completion overwrites the previous value.
 */
package com.dorbeno.net;

import dorbeno.api.selftest.SelfTestComplete;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;

final class DorbenoServerService$19
	implements MsgListener
{

	DorbenoServerService$19(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		SelfTestComplete selfTestComplete = (SelfTestComplete)msg;
		DorbenoServerService.serverHash = selfTestComplete.failure_reason != null ? selfTestComplete.failure_reason : "passed";
	}

	final DorbenoServerService service;
}
