package com.dorbeno.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class CheckTransactionSizeService$1 extends ICheckTransactionSize.Stub
{
	final CheckTransactionSizeService service;

	CheckTransactionSizeService$1(CheckTransactionSizeService checkTransactionSizeService) {
		super();
		service = checkTransactionSizeService;
	}

	/**
	 * Runs the hook check inside the service process. Any Throwable yields false.
	 */
	@Override
	public final boolean verifyQueryContentProviderFix()
	{
		boolean bRet = false;
		try {
			bRet = CheckTransactionSizeService.installHook(service);
			String msg = "called verifyTTL: ret=" + bRet;
		} catch (Throwable e) {
			Log.e("checktransaction.service", "called verifyTTL:", e);
		}
		return bRet;
	}

	/**
	 * Returns numEntries zero-filled arrays, so the reply payload is about numEntries *
	 * sizeForEach bytes.
	 */
	@Override
	public final List getData(int numEntries, int sizeForEach)
	{
		List result = new ArrayList<Object>();
		for(int i=0; i<numEntries; i++) {
			result.add(new byte[sizeForEach]);
		}
		return result;
	}
}
