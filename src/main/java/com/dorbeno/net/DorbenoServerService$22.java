/*
 * Runnable that logs a wipe and then shows the stored workspace name as a toast through the
 * application's service; the application must implement IDorbenoApp, or the cast throws.
 */
package com.dorbeno.net;

import com.dorbeno.mgmt.IDorbenoApp;
import com.dorbeno.util.CsLogger;

final class DorbenoServerService$22
	implements Runnable
{

	@Override
	public final void run()
	{
		CsLogger.logDebug("csnet", "wiping workspace...", new Object[0]);
		((IDorbenoApp)service.getApplication()).getService().toast(workspaceName);
	}

	private final DorbenoServerService service;
	private final String workspaceName;

	DorbenoServerService$22(DorbenoServerService cellsecserverservice, String s)
	{
		service = cellsecserverservice;
		workspaceName = s;
	}
}
