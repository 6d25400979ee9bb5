/*
 * Bound service that creates the shared policy manager on the first bind if none exists yet, and
 * returns a new binder for each bind.
 */
package com.dorbeno.policy;

import android.content.Intent;
import android.os.IBinder;

import com.dorbeno.util.LoggingService;

public class CSAPolicyManager$Service extends LoggingService 
{
	@Override
	public IBinder onBind(Intent intent) 
	{
		super.onBind(intent);
		if (CSAPolicyManager.instance == null)
			CSAPolicyManager.instance = new CSAPolicyManager(this);
		CSAPolicyManager$3 b = new CSAPolicyManager$3(CSAPolicyManager.instance);
		return b;
	}
}
