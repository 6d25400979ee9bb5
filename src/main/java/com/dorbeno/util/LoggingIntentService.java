/*
 * Abstract IntentService base that logs each lifecycle and binding callback under a tag from
 * LoggingActivity.uniqTagName, then calls the superclass. onBind returns null, so clients can't
 * bind, and onHandleIntent only logs, so a subclass overrides it to do the work. IntentService's
 * default onStartCommand calls onStart, so one start request writes both an onStartCommand line
 * and an onStart line.
 */
package com.dorbeno.util;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

public abstract class LoggingIntentService extends IntentService {

	private String logTag;
	
	public LoggingIntentService(String name) {
		super(name);
		// Set in the constructor, so the name counter is shared with activities and providers of
		// the same simple class name.
		logTag = LoggingActivity.uniqTagName(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		CsLogger.logInfoFormatted(logTag, "onBind %s", LoggingActivity.dumpIntent(intent));
		// A null binder means binding to this service yields no interface.
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only logs; the superclass method is abstract, so there is nothing to call.
		CsLogger.logInfoFormatted(logTag, "onHandleIntent %s", LoggingActivity.dumpIntent(intent));
	}

	@Override
	public void onCreate() {
		CsLogger.logInfoFormatted(logTag, "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		CsLogger.logInfoFormatted(logTag, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		CsLogger.logInfoFormatted(logTag, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		CsLogger.logInfoFormatted(logTag, "onStart %s", LoggingActivity.dumpIntent(intent));
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CsLogger.logInfoFormatted(logTag, "onStartCommand %s", LoggingActivity.dumpIntent(intent));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onRebind(Intent intent) {
		CsLogger.logInfoFormatted(logTag, "onRebind %s", LoggingActivity.dumpIntent(intent));
		super.onRebind(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CsLogger.logInfoFormatted(logTag, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		CsLogger.logInfoFormatted(logTag, "onUnbind");
		return super.onUnbind(intent);
	}

	
}
