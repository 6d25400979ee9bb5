/*
 * On each connectivity broadcast, sends ConnectivityResumed when a network is connected, and for
 * Wi-Fi also records the network in WifiHistory and its type in BatterytLog. When no network is
 * connected, it logs -1 to BatterytLog.
 */
package com.dorbeno.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import dorbeno.api.net.ConnectivityResumed;

import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.util.BatterytLog;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.DebugPrefs;

public class NetworkReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
		if( isNetworkAvailable(paramContext) ){
			ConnectivityManager connectivityManager = (ConnectivityManager)paramContext.getSystemService("connectivity");
			CsLogger.logVerbose( "NetworkReceiver","connectivity resumed");
			MsgHandler.send(paramContext, new ConnectivityResumed());
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// Type 1 is ConnectivityManager.TYPE_WIFI, so a mobile connection still sends the
			// message but records nothing.
			if((networkInfo != null) && (networkInfo.getType() == 1)) {
				WifiHistory.recordCurrentWifi(paramContext);
				BatterytLog.logNetwork(networkInfo.getType());
			}
		}else{
			BatterytLog.logNetwork(-1);
		}
	}
	
	public static boolean isNetworkAvailable(Context paramContext) {
		// With the debug stub enabled, the network always counts as available.
		if (DebugPrefs.isStubEnabled())
			return true;

		ConnectivityManager connectivityManager = (ConnectivityManager) paramContext.getSystemService("connectivity");

		// A missing service or no active network gives false; otherwise the active network's
		// isConnected decides.
		return (connectivityManager != null)
				&& (connectivityManager.getActiveNetworkInfo() != null)
				&& (connectivityManager.getActiveNetworkInfo()
						.isConnected());
	}
}
