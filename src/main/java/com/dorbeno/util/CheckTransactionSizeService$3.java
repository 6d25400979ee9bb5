package com.dorbeno.util;

import android.os.TransactionTooLargeException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards every IPackageManager call to the saved real binder and counts each call. Only the
 * query over all providers is failed.
 */
final class CheckTransactionSizeService$3 implements java.lang.reflect.InvocationHandler
{
	@Override
	public final Object invoke(Object proxy, Method method,
			Object[] args)
	{
		Object result = null;
		try
		{
			CheckTransactionSizeService.callCounts[0]++;
			if (method.getName().equals("queryContentProviders")) {

				if (args.length >= 3) {
					String processName = (String) args[0];
					int maxRows = ((Integer) args[1]).intValue();
					int flags = ((Integer)args[2]).intValue();

					if (flags != 0 && maxRows <= 0 && processName == null) {
						// fail a query over all providers as an oversized transaction would
						throw new TransactionTooLargeException();
					}
				}
			}

			result = method.invoke(CheckTransactionSizeService.realPackageManager, args);
		}
		catch(Throwable e1) {
			Throwable e2 = e1;
			// Unwraps the reflection wrapper so the caller gets the binder's own exception.
			if (e1.getClass() == InvocationTargetException.class) {
				e2 = e1.getCause();
			}
			// rethrow never returns; the throw here only satisfies the compiler. Checked
			// exceptions pass through undeclared.
			throw CheckTransactionSizeService$3.<RuntimeException>rethrow(e2);
		}

		return result;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
