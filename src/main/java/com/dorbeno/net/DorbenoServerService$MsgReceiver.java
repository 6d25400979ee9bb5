/*
 * onReceive has an empty body, so any broadcast delivered to this receiver has no effect.
 */
package com.dorbeno.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DorbenoServerService$MsgReceiver extends BroadcastReceiver {
	public void onReceive(Context paramContext, Intent paramIntent) {
	}
}
