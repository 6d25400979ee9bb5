/*
 * When an app becomes side-loaded, its package is passed to the service's install-change path with
 * false, the same value the package receiver passes when neither install flag is set.
 */
package com.dorbeno.net;

import dorbeno.api.loader.AppBecameSideLoaded;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;

final class DorbenoServerService$16
	implements MsgListener
{

	DorbenoServerService$16(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		AppBecameSideLoaded appBecameSideLoaded = (AppBecameSideLoaded)msg;
		service.onAppInstalledChanged(appBecameSideLoaded.packageName, false);
	}

	final DorbenoServerService service;
}
