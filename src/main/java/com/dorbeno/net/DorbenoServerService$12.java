/*
 * Service-connection callbacks that only log connect and disconnect events; the binder received on
 * connection is not stored, so no interface is obtained through it here.
 */
package com.dorbeno.net;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorbeno.util.CsLogger;

final class DorbenoServerService$12
	implements ServiceConnection
{

	DorbenoServerService$12()
	{
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		CsLogger.logDebug("csnet", "onServiceDisconnected.", new Object[0]);
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		CsLogger.logDebug("csnet", "onServiceConnected.", new Object[0]);
	}
}
