/*
 * Framework callbacks for the binding made by VpnManager.getState: a connection sets serviceBound,
 * and a disconnect clears both serviceBound and connection. The next connected or connecting state
 * then binds again.
 */
package com.dorbeno.csshared;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorbeno.util.CsLogger;

final class VpnServiceConnection implements ServiceConnection {
	@Override
	public final void onServiceDisconnected(ComponentName inName) {
		CsLogger.logDebug("jcontainer.client", "disconnected from JService");
		VpnManager.connection = null;
		VpnManager.serviceBound = false;
	}

	@Override
	public final void onServiceConnected(ComponentName inName, IBinder inService) {
		CsLogger.logDebug("jcontainer.client", "connected to JService");
		VpnManager.serviceBound = true;
	}
}
