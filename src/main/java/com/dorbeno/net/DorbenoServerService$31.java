/*
 * Alarm handler that asks the service to check its connection timeout on each alarm, but skips the
 * check while the static installerMode flag is set.
 */
package com.dorbeno.net;

import android.content.Context;

import com.dorbeno.util.AlarmHandler;

final class DorbenoServerService$31
	extends AlarmHandler
{

	DorbenoServerService$31(DorbenoServerService paramDorbenoServerService, Context context, String s)
	{
		super(context, s);
		this.service = paramDorbenoServerService;
	}

	@Override
	protected final void onAlarm()
	{
		if (!DorbenoServerService.installerMode)
			service.checkConnectionTimeout();
	}

	final DorbenoServerService service;
}
