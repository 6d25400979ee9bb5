/*
 * Service base that logs each lifecycle and binding callback under a tag from
 * LoggingActivity.uniqTagName, then calls Service. It has the same shape as LoggingIntentService,
 * but it extends Service directly, has a no-argument constructor and takes its tag from a field
 * initializer.
 */
package com.dorbeno.util;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

public class LoggingService extends Service {

	private String logTag = LoggingActivity.uniqTagName(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		CsLogger.logInfoFormatted(logTag, "onBind %s", LoggingActivity.dumpIntent(intent));
		// Returns no binder, so binding gives clients no interface.
		return null;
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
		// Service's default onStartCommand calls this method, so a start request logs both lines
		// unless a subclass changes that.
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
