/*
 * Background thread that collects system package info, clears the version, hash and system fields
 * on each entry, logs every package, and sends the list to the backend as a system-apps response.
 */
package com.dorbeno.net;

import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.client.BackendCommands;
import com.dorbeno.util.CsLogger;

import java.util.ArrayList;
import java.util.List;

final class DorbenoServerService$27 extends Thread
{

	DorbenoServerService$27(DorbenoServerService paramDorbenoServerService, String paramString)
	{
		super(paramString);
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void run()
	{
		List list = service.packageInfoManager.getSystemPackagesInfo();
		ArrayList arraylist = new ArrayList();
		for (CSAPackageInfo csapackageinfo : (List<CSAPackageInfo>) list)
		{
			// With these resets, the backend receives null versions and hash and a false
			// system_flag for every reported system package.
			csapackageinfo.generator_version = null;
			csapackageinfo.loader_version = null;
			csapackageinfo.m_hash = null;
			csapackageinfo.system_flag = false;
			arraylist.add(csapackageinfo);
		}
		CsLogger.logDebug("csnet", "on_request_system_apps content:", new Object[0]);
		for (CSAPackageInfo csapackageinfo : (ArrayList<CSAPackageInfo>) arraylist)
			CsLogger.logDebug("csnet", "system apps pkg=%s ver=%s cert=%s ", new Object[] {
				csapackageinfo.package_name, Integer.valueOf(csapackageinfo.versioncode), csapackageinfo.certificate
			});

		BackendCommands.SystemApps apps = new BackendCommands.SystemApps(arraylist);
		// The response goes through the static instance's command channel, not through the service
		// passed to the constructor.
		DorbenoServerService.getInstance().commands.system_apps_response(apps);
		CsLogger.logDebug("csnet", "exit on_request_system_apps", new Object[0]);
	}

	private final DorbenoServerService service;
}
