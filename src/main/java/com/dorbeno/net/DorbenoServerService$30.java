/*
 * Package broadcast receiver that logs each change and lets ApkVerifier handle it on Android
 * before 4.3. It then reports the package to the service with true when either the install or the
 * replace flag is set, and with false otherwise.
 */
package com.dorbeno.net;

import com.dorbeno.util.ApkVerifier;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.InstallBroadcastReceiver;

final class DorbenoServerService$30 extends InstallBroadcastReceiver
{

	DorbenoServerService$30(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	protected final void onPackageChanged(String s, boolean flag, boolean flag1)
	{
		CsLogger.logVerbose("csnet", (new StringBuilder("onInstallRemove: pkgName=")).append(s).append(" install=").append(flag).append(" installReplace=").append(flag1).toString());
		if (ApkVerifier.isBeforeAndroid43())
			ApkVerifier.handlePackageChange(s, flag, flag1, service.getApplicationContext());
		if (flag || flag1)
			service.onAppInstalledChanged(s, true);
		else
			service.onAppInstalledChanged(s, false);
	}

	final DorbenoServerService service;
}
