/*
 * Lazily creates one process-wide helper from the first Context passed to getInstance and uses it
 * to cancel the notification with id 123654.
 */
package com.dorbeno.csshared;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;

import com.dorbeno.util.CsLogger;

@SuppressLint("NewApi")
public final class NotificationHelper {

	private static NotificationHelper instance;
	private static Object instanceLock = new Object();

	private Context context;
	private NotificationManager notificationManager;

	private NotificationHelper(Context ctx) {
		context = ctx;
		notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotificationHelper getInstance(Context context) {
		// Double-checked creation under instanceLock; later calls ignore their context argument
		// and return the first instance.
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new NotificationHelper(context);
				}
			}
		}

		return instance;
	}

	public final void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the notification posted under id 123654 with no tag is removed.
		notificationManager.cancel(123654);
		CsLogger.logDebug("CSALoginNotification", "cancel,  123654");
	}
}
