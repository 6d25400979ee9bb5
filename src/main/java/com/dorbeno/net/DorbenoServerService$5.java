package com.dorbeno.net;

import dorbeno.api.downloads.DownloadCompletedMsg;
import dorbeno.api.ui.LoaderDownloadMessage;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

final class DorbenoServerService$5
	implements MsgListener
{

	DorbenoServerService$5(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		DownloadCompletedMsg downloadCompletedMsg = (DownloadCompletedMsg)msg;
		CsLogger.logDebug("csnet", (new StringBuilder("download complete for ")).append(downloadCompletedMsg.package_name).append(" ").append(downloadCompletedMsg).toString(), new Object[0]);
		// The stored command URI gets a file scheme added, while onLoaderDownloaded below still
		// receives the raw uri.
		String s = CsUtils.addFileScheme(downloadCompletedMsg.uri);
		CommandManager.getInstance().changeUri(downloadCompletedMsg.package_name, s);
		// Order matters: update the command URI, notify the loader with the package name only,
		// then call policy services.
		LoaderDownloadMessage loaderdownloadmessage = new LoaderDownloadMessage();
		loaderdownloadmessage.packageName = downloadCompletedMsg.package_name;
		MsgHandler.send(service.getApplicationContext(), loaderdownloadmessage);
		(new PolicyServices(service.getApplicationContext())).onLoaderDownloaded(downloadCompletedMsg.package_name, downloadCompletedMsg.uri);
	}

	final DorbenoServerService service;
}
