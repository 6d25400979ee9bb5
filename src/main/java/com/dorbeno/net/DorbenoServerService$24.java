package com.dorbeno.net;

import com.dorbeno.mgmt.IDorbenoApp;
import com.dorbeno.util.CsLogger;

final class DorbenoServerService$24
	implements Runnable
{
	/**
	 * Shows a fixed "Workspace locked" toast; the application must implement IDorbenoApp or the
	 * cast throws.
	 */
	@Override
	public final void run()
	{
		CsLogger.logDebug("csnet", "toast: workspace locked", new Object[0]);
		((IDorbenoApp)service.getApplication()).getService().toast("Workspace locked");
	}

	private final DorbenoServerService service;

	DorbenoServerService$24(DorbenoServerService cellsecserverservice)
	{
		service = cellsecserverservice;
	}
}
