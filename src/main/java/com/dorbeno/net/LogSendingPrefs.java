/*
 * Reads the user's log-sending switch from the default shared preferences; it is false when the
 * setting was never stored.
 */
package com.dorbeno.net;

import android.content.Context;
import android.preference.PreferenceManager;

public final class LogSendingPrefs{
	 public static boolean isLogSendingEnabled(Context ctx) {
		    return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("user_enabled_logs_sending", false);
		  }
}
