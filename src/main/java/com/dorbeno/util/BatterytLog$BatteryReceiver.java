package com.dorbeno.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatterytLog$BatteryReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		CsLogger.logVerbose("batlog", "batteryReceiver.onReceive");

		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery counts as charging.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;
		// The level becomes a fraction, e.g. 45 / 100 = 0.45. If both extras are missing, -1 / -1
		// gives 1.0.
		float batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		BatterytLog.logBattery(isCharging, batteryLevel);
	}
}
