/*
 * Thread that sleeps ten seconds (10000 ms) and then calls runTestServiceAndWait on the
 * transaction-size checker with argument 0.
 */
package com.dorbeno.net;

import android.os.SystemClock;

import com.dorbeno.util.TransactionSizeChecker;

final class DorbenoServerService$28 extends Thread
{

	DorbenoServerService$28(DorbenoServerService cellsecserverservice)
	{
		super();
		this.service = cellsecserverservice;
	}

	@Override
	public final void run()
	{
		SystemClock.sleep(10000L);
		TransactionSizeChecker.runTestServiceAndWait(service.getApplicationContext(), 0);
	}

	private final DorbenoServerService service;
}
