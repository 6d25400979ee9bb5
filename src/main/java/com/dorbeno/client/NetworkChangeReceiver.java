/*
 * Registers itself on the application context for connectivity broadcasts and reacts to each one.
 * When the network is up and the client is Reconnecting or NetworkDisconnected, it calls
 * BackendConnection.connect, which resumes retries the reconnect thread abandoned for lack of
 * network. Its isNetworkConnected check is also used by that reconnect thread.
 */
package com.dorbeno.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dorbeno.util.CsLogger;
import com.dorbeno.util.LoggingActivity;

/**
 * Listens for connectivity changes and reconnects the backend connection when the network is back.
 * 
 * 
 */
final class NetworkChangeReceiver extends BroadcastReceiver {
    Context context;
    final BackendConnection client;

    /**
     * With a null context nothing is registered, and register can be called later.
     */
    public NetworkChangeReceiver(BackendConnection client, Context context) {
	this.client = client;
	if (context != null) {
	    register(context.getApplicationContext());
	}
    }

    public void register(Context context) {
	this.context = context;
	IntentFilter intent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	context.registerReceiver(this, intent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
	Log.d("ConnectivityListener", LoggingActivity.dumpIntent(intent));
	if (isNetworkConnected()) {
	    // Other states, including Disconnected and LoggedIn, are left untouched by a connectivity
	    // change.
	    if (client.state == ConnectionState.Reconnecting || client.state == ConnectionState.NetworkDisconnected) {
		client.connect();
	    }
	}
    }

    /**
     * Returns false when there is no active network, otherwise that network's isConnected().
     */
    public boolean isNetworkConnected() {
	NetworkInfo network_info = client.connectivityManager.getActiveNetworkInfo();
	if (network_info == null) {
	    CsLogger.logDebug(BackendConnection.LOGCAT_TAG, "Nework status: no network. conn.state=" + client.state);
	    return false;
	} else {
	    CsLogger.logDebug(BackendConnection.LOGCAT_TAG,
		    "Nework status: isConnected=" + network_info.isConnected() + " name="
			    + network_info.getTypeName() + " state=" + network_info.getDetailedState()
			    + " conn.state=" + client.state);
	    return network_info.isConnected();
	}
    }
}
