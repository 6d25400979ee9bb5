/*
 * Runs after this app has been replaced by an upgrade, and acts only when its own package is the
 * management package. A sandbox package that is not yet registered gets an empty "registered"
 * marker file. The package is then marked InSandbox, and a pending restart_mgmt flag relaunches
 * the main screen once. Exceptions are logged and not rethrown.
 */
package com.dorbeno.mgmt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.net.SandboxInstallChecker;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.LoggingActivity;
import com.dorbeno.util.MgmtUtils;

import java.io.File;

/**
 * This receiver is called when the agent is upgraded.
 */
public class UpgradeReceiver extends BroadcastReceiver {

	private static final String TAG = "upgradereceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		CsLogger.logDebug(TAG, "onReceive - " + LoggingActivity.dumpIntent(intent));

		String action = intent.getAction();
		String packageName = context.getPackageName();

		// Any other action, or a package name other than the management one, returns without
		// changes.
		if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
				|| !MgmtUtils.getMgmtPackageName().equals(packageName)) {
			return;
		}

		try {
			if ("com.dorbeno.sandbox".equals(context.getPackageName())) {
				if(!SandboxInstallChecker.isSandboxRegistered(context)) {
					// This is the first time sandbox is upgraded to the fat sandbox.
					CsLogger.logDebug(TAG, "this is the first time sandbox is upgraded to fat sandbox");
					
					File registrationFile = new File(CsUtils.getSandboxDataDir(context) + "/files/registered");
					// createNewFile only creates the marker and leaves an existing file untouched.
					registrationFile.createNewFile();
				}
			}

			CSAAppManager.getInstance();
			CSAAppManager.setPackageState(context.getPackageName(), AppState.InSandbox);

			if (Prefs.getPrefs().getBoolean("restart_mgmt", false)) {
				CsLogger.logDebug(TAG, "launching delegate");
				Intent launcherIntent = MgmtUtils.createMainIntent();
				// A receiver context has no activity task, so NEW_TASK is needed to start an
				// activity from it.
				launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launcherIntent);
				// Clearing the flag after the launch makes the relaunch happen only once each time
				// the flag is set.
				Prefs.getPrefs().remove("restart_mgmt");

			}


		} catch (Exception e) {			
			CsLogger.logErrorWithThrowable(TAG, "UpgradeReceiver failed", e);
		}	
	}
}
