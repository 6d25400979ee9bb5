package com.dorbeno.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import android.util.Log;
import java.util.ArrayList;
import android.app.Service;
import java.lang.reflect.InvocationHandler;

/**
 * Runs in its own process. It measures how large a Binder reply can get and checks whether the
 * contacts provider's directory lookup survives a failed provider query.
 */
@SuppressLint("NewApi")
public class CheckTransactionSizeService extends LoggingService {

	static Context context;
	private static Handler handler = null;
	static Object realPackageManager;
	static int[] callCounts = new int[1];
	private static PackageManager packageManager;
	private static Field packageManagerField;

    ICheckTransactionSize binder = new TransactionSizeBinder(this);

    @Override
    public void onCreate() {
    	super.onCreate();

    	handler = new android.os.Handler();
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder.asBinder();
    }

    /**
     * Counts the bytes writeValue uses, including type and length headers, so the result is a
     * little above the raw payload.
     */
    private static int measureParcelSize(Object data) {
		int sum = 0;
		Parcel p = Parcel.obtain();
		try {
			p.writeValue(data);
			sum += p.dataPosition();
		} finally {
			p.recycle();
		}
		return sum;
	}

	/**
	 * Requests 1024, 2048, 3072 and 4096 thousand bytes in turn and stops at the first failure. It
	 * returns the last measured size divided by 1000, or 1023 if the first request fails.
	 */
	public static int findMaxTransactionSizeKb(ICheckTransactionSize generator) throws RemoteException {
		boolean bVersionHasFix1st = generator.verifyQueryContentProviderFix();
		if (bVersionHasFix1st)
			return 9999; // found probably version with fix, fine, assume max is 9M

		int max_successfully = 1023;

		for (int i=1024; i <=4096; i+=1024) {
			int result = tryTransactionSize(generator, i * 1000);
			if (result < 0)
				break;
			max_successfully = result/1000;

		}

		CsLogger.logVerboseFormatted("checktransaction.service", "findMaxTransactionSizeKb ret=%d", max_successfully);

		return max_successfully;
	}

	/**
	 * Sends the request as 100 arrays, e.g. 1024000 / 100 = 10240 bytes each. It tries three
	 * times, waiting 300, 600 and then 1200 ms, and any Throwable counts as a failure. Returns -1
	 * if every try fails.
	 */
	private static int tryTransactionSize(ICheckTransactionSize generator, int requested) {
		int numAttempts = 0;
		int sleepTime = 300;
		while (numAttempts < 3) {
			try {
				List<Object> objs = generator.getData(100, requested/100);

				// measure how much data actually arrived
				int actual_size = measureParcelSize(objs);
				CsLogger.logVerboseFormatted("checktransaction.service", "succeeded tryTransactionSize size=%d ret=%d count=%d",
						requested, actual_size, numAttempts);
				return actual_size;
			} catch (Throwable e) {
			}

			CsLogger.logVerboseFormatted("checktransaction.service", "failed tryTransactionSize size=%d count=%d",
					requested, numAttempts);
			SystemClock.sleep(sleepTime);
			sleepTime *=2;
			numAttempts++;
		}
		return -1;
	}

	/**
	 * Puts a proxy in place of the PackageManager's binder, calls the provider method and restores
	 * the binder in finally. Returns true only when the method still returns a Set. Once onCreate
	 * has run, the process exits ten seconds later.
	 */
	public static boolean installHook(Context context) {
		CheckTransactionSizeService.context = context;
		packageManager = context.getPackageManager();
		callCounts[0]=0;
		boolean hooked = false;
		// Swap out private field in the PackageManager
		try {
			packageManagerField = packageManager.getClass().getDeclaredField("mPM");
			Class<?> pm = Class.forName("android.content.pm.IPackageManager");

			// mPM is private
			packageManagerField.setAccessible(true);
			realPackageManager = packageManagerField.get(packageManager);
			packageManagerField.set(packageManager, Proxy.newProxyInstance(CheckTransactionSizeService.context.getClassLoader(), new Class[]{pm},
					new PackageManagerHandler()));
			hooked = true;
		} catch(Throwable e) {
		}

		Method getMethod = null;

		try {
			if (!hooked)
				return false;
			// The contacts provider's APK is loaded here so its static method runs against this
			// process's hooked PackageManager.
			String srcDir = context.createPackageContext("com.android.providers.contacts", 0).getApplicationInfo().sourceDir;
			PathClassLoader loader = new PathClassLoader(srcDir, context.getClassLoader());

			Class<?> cdm = loader.loadClass("com.android.providers.contacts.ContactDirectoryManager");
			getMethod = cdm.getDeclaredMethod("getDirectoryProviderPackages", PackageManager.class);
			getMethod.setAccessible(true);
			Object ret = getMethod.invoke(null, packageManager);

			String msg = "ret value=" + ret;

			return ret != null && Set.class.isAssignableFrom(ret.getClass());
		} catch (InvocationTargetException e) {
			Throwable e2 = e.getCause();
			if (e2 != null && TransactionTooLargeException.class.isAssignableFrom(e2.getClass())) {
				String msg = "ContactDirectoryManager: thrown " + e2;
			}
		} catch (Exception e) {
		} finally {
			// return the PackageManager to its original state.
			Object[] args = new Object[1];
			args[0] = callCounts[0];

			// Restored only when the swap got far enough to save the original binder.
			if (packageManager != null && packageManagerField != null && realPackageManager != null) {
				try {
					packageManagerField.set(packageManager, realPackageManager);
				} catch (Exception e) {
				}
			}

			// stop the service and exit the process shortly after
			if (handler != null)
				handler.postDelayed(new StopAndExit(), 1000 * 10); // 10 seconds
		}
		return false;
	}

    static final class TransactionSizeBinder extends ICheckTransactionSize.Stub
    {
    	final CheckTransactionSizeService service;

    	TransactionSizeBinder(CheckTransactionSizeService checkTransactionSizeService) {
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

    /**
     * Stops the service and ends the whole process, so the swapped binder and the loaded provider
     * classes do not outlive the probe.
     */
    static final class StopAndExit implements Runnable
    {
    	@Override
    	public final void run()
    	{
    		if (CheckTransactionSizeService.context instanceof Service)
    		((Service)CheckTransactionSizeService.context).stopSelf();

    		System.exit(1);
    	}

    }

    /**
     * Forwards every IPackageManager call to the saved real binder and counts each call. Only the
     * query over all providers is failed.
     */
    static final class PackageManagerHandler implements java.lang.reflect.InvocationHandler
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
    			throw PackageManagerHandler.<RuntimeException>rethrow(e2);
    		}

    		return result;
    	}

    	// throws a checked exception without declaring it
    	@SuppressWarnings("unchecked")
    	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    		throw (T) thrown;
    	}
    }
};
