/*
 * Turns an install-error message into a persistent backend command: the package name, reason and
 * details are copied field by field into an InstallError, which goes to the persistent command
 * channel fetched statically from the service.
 */
package com.dorbeno.net;

import dorbeno.api.pkg.InstallErrorMsg;

import com.dorbeno.api.BackendPersistentCommands;
import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;

final class DorbenoServerService$13
	implements MsgListener
{

	DorbenoServerService$13(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		InstallErrorMsg installErrorMsg = (InstallErrorMsg)msg;
		BackendPersistentCommands.InstallError installerror = new BackendPersistentCommands.InstallError();
		installerror.package_name = installErrorMsg.packageName;
		installerror.reason = installErrorMsg.reason;
		installerror.details = installErrorMsg.details;
		DorbenoServerService.getPersistentCommands().install_error(installerror);
	}

	final DorbenoServerService service;
}
