/*
 * Content-provider host that creates a fresh shared policy manager when the provider is created,
 * replacing any earlier one, and hands out binders over it.
 */
package com.dorbeno.policy;

import android.os.Binder;

import com.dorbeno.ipc.ServiceOverProvider;
import com.dorbeno.util.CsLogger;

public class CSAPolicyManager$Provider extends ServiceOverProvider {
	
	@Override
	public boolean onCreate() {
		CsLogger.logDebug("polman", "onCreate");
		CSAPolicyManager.instance = new CSAPolicyManager(getContext());
		return true;
	}

	@Override
	protected final Binder createBinder() {
		return new CSAPolicyManager$3(CSAPolicyManager.instance);
	}
}
