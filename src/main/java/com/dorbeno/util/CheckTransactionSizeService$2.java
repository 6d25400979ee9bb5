package com.dorbeno.util;

import android.app.Service;

/**
 * Stops the service and ends the whole process, so the swapped binder and the loaded provider
 * classes do not outlive the probe.
 */
final class CheckTransactionSizeService$2 implements Runnable
{
	@Override
	public final void run()
	{
		if (CheckTransactionSizeService.context instanceof Service)
		((Service)CheckTransactionSizeService.context).stopSelf();

		System.exit(1);
	}

}
