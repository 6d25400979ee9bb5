/*
 * Reports installed apps to the backend. For each package info in the message it fills in the
 * transaction size and may adjust the entry, then sends it as either an outside install or a
 * normal install. Nothing is sent while the service's command channel is null.
 */
package com.dorbeno.net;

import android.content.pm.PackageManager;

import dorbeno.api.net.SendAppsInstalled;

import com.dorbeno.activation.LoaderManager;
import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.install.CSAPackageInfoEx;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.PackageInstallUtils;

import java.io.IOException;

final class DorbenoServerService$14
	implements MsgListener
{

	DorbenoServerService$14(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		SendAppsInstalled sendAppsInstalled = (SendAppsInstalled)msg;
		// Without a command channel the whole batch is dropped, not deferred.
		if (service.commands == null)
			return;
		for (CSAPackageInfo csapackageinfo : sendAppsInstalled.pkgInfos)
		{
			// A negative size from the lookup is clamped to 0, e.g. -1 becomes 0.
			csapackageinfo.transaction_size = Math.max(0, PackageInstallUtils.getPackageTransactionSize(service, csapackageinfo.package_name));
			// For packages without the dorbeno prefix, the prefixed copy's info corrects the
			// entry; if that copy is missing or unreadable, the entry is kept unchanged.
			if (!CsUtils.matchesDorbenoPrefix(csapackageinfo.package_name))
				try
				{
					CSAPackageInfoEx csapackageinfoex = PackageManagerBase.get().getPackageInfo(CsUtils.addDorbenoPrefix(csapackageinfo.package_name), true);
					LoaderManager.getInstance().correctPackageInfo(csapackageinfo, csapackageinfoex);
				}
				catch (IOException ioexception)
				{
				}
				catch (PackageManager.NameNotFoundException namenotfoundexception)
				{
				}
			// For example, outside_versioncode 12 with versioncode 10 goes to
			// app_installed_outside, and equal values go to app_installed.
			if (csapackageinfo.outside_versioncode != csapackageinfo.versioncode)
				service.commands.app_installed_outside(csapackageinfo);
			else
				service.commands.app_installed(csapackageinfo);
		}

	}

	final DorbenoServerService service;
}
