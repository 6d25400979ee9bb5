/*
 * Handles an APK-copied message: the package is reported as installed through the service's
 * install-change path, and only after that are old side-loaded APKs cleaned up.
 */
package com.dorbeno.net;

import dorbeno.api.loader.ApkCopied;

import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;

final class DorbenoServerService$15
	implements MsgListener
{

	DorbenoServerService$15(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		ApkCopied apkCopied = (ApkCopied)msg;
		service.onAppInstalledChanged(apkCopied.pacakgeName, true);
		SideLoadManager.cleanOldApks();
	}

	final DorbenoServerService service;
}
