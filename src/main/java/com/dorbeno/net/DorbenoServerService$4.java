/*
 * Handles a network policy-violation message: the message is logged and its action field is passed
 * unchanged to the service's sendComplianceStatus.
 */
package com.dorbeno.net;

import dorbeno.api.policy.PolicyViolationNet;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.util.CsLogger;

final class DorbenoServerService$4
	implements MsgListener
{

	DorbenoServerService$4(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		PolicyViolationNet policyViolationNet = (PolicyViolationNet)msg;
		CsLogger.logDebug("csnet", "onMessage PolicyViolationNet", new Object[0]);
		service.sendComplianceStatus(policyViolationNet.action);
	}

	final DorbenoServerService service;
}
