package com.dorbeno.net;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.PackageInstallUtils;
import com.dorbeno.util.TransactionSizeChecker;

final class DorbenoServerService$17
	implements MsgListener
{

	DorbenoServerService$17(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg msg)
	{
		// Reports space_unlocked with no app name, then logs both sizes divided by 1000 with integer
		// division, e.g. 1048576 logs as 1048k.
		DorbenoServerService.sendSpaceUnlocked(true, null);
		int i = TransactionSizeChecker.getMaxTransactionSize();
		int j = PackageInstallUtils.checkTransactionSize(service.getApplicationContext());
		CsLogger.logDebug("csnet", (new StringBuilder("maxtrans ")).append(String.format("%sk - actual=%sk", new Object[] {
			Integer.valueOf(i / 1000), Integer.valueOf(j / 1000)
		})).toString(), new Object[0]);
	}

	final DorbenoServerService service;
}
