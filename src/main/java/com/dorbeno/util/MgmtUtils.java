/*
 * Decides which management app this process works with and checks that the packages it binds to or
 * launches are allowed. initMgmtPackageName resolves the custom main action to an activity, or
 * falls back to a fixed sandbox activity, verifies that target and caches its package.
 * initInstallerPackageName picks an installer by which known package is installed. The getters
 * throw IllegalStateException until the matching init has run. Verification sends a removal notice
 * for a conflicting or unknown package and ends the process two seconds later from a background
 * thread.
 */
package com.dorbeno.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import dorbeno.api.sandbox.NotifyRemoveOffendingApp;

import com.dorbeno.ipc.MsgHandler;

public final class MgmtUtils {
	private static final String TARGET_MGMT_APP = "com.dorbeno.mgmt";
	private static final String TARGET_SECURE_WORKSPACE = "net.pulsesecure.workspace";
	private static final String TARGET_SANDBOX_APP = "com.dorbeno.sandbox";
	private static final String ACTION_MAIN = "dorbeno.action.MAIN";

	/**
	 * mgmtPackageName is set at most once, by initMgmtPackageName; installerPackageName is
	 * overwritten by each initInstallerPackageName call.
	 */
	private static String mgmtPackageName = null;
	private static String installerPackageName = null;

	@Deprecated
	static String legacyPackageName = "net.juniper.pulseworkspace";

	/**
	 * Resolves the action to a service, pins the intent to that component and package, and
	 * verifies the package; throws IllegalArgumentException if no service matches.
	 */
	public static Intent resolveServiceIntent(Context context, String action) {
		Intent intent = new Intent(action);
		ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
		if (info == null || info.serviceInfo == null) {
			throw new IllegalArgumentException("not found: " + action);
		}
		String packageName = info.serviceInfo.packageName;
		intent.setClassName(packageName, info.serviceInfo.name);
		intent.setPackage(packageName);
		// A disallowed package only triggers a notice and a delayed exit, so the intent is still
		// returned to the caller.
		verifyIntent(context, intent);
		return intent;
	}

	/**
	 * Checks the package an intent targets. For a known mgmt package, the
	 * other mgmt packages must not be installed; any package other than the
	 * known ones and the sandbox is reported as an offending app.
	 */
	private static void verifyIntent(Context context, Intent intent) {
		CsLogger.logVerbose("mgmtutils", "verifyIntent - " + LoggingActivity.dumpIntent(intent));

		if (intent.getPackage() == null) {
			throw new IllegalArgumentException("got intent with no package: " + intent);
		}

		// A known management package is allowed only while the other management packages are
		// absent: the legacy and workspace packages each conflict with mgmt, and mgmt conflicts
		// with both.
		if (legacyPackageName.equals(intent.getPackage())) {
			verifyNotInstalled(context, MgmtUtils.TARGET_MGMT_APP, legacyPackageName);
		} else if (MgmtUtils.TARGET_SECURE_WORKSPACE.equals(intent.getPackage())) {
			verifyNotInstalled(context, MgmtUtils.TARGET_MGMT_APP, TARGET_SECURE_WORKSPACE);
		} else if (MgmtUtils.TARGET_MGMT_APP.equals(intent.getPackage())) {
			verifyNotInstalled(context, legacyPackageName, TARGET_MGMT_APP);
			verifyNotInstalled(context, TARGET_SECURE_WORKSPACE, TARGET_MGMT_APP);
		} else if (MgmtUtils.TARGET_SANDBOX_APP.equals(intent.getPackage())) {
			// ok
		} else {
			notifyRemoveOffendingApp(context, intent.getPackage());

			// The sleep and exit run on a new thread, so the caller returns at once and keeps
			// running for about 2000 ms.
			new Thread() {
				@Override
				public final void run() {
					SystemClock.sleep(2000);
					System.exit(1);
				};
			}.start();
		}
	}

	private static void notifyRemoveOffendingApp(Context context, String pkg) {
		MsgHandler.send(context, new NotifyRemoveOffendingApp(pkg));
	}

	/**
	 * createPackageContext succeeds only if pkg is installed; then pkg is reported and an exit is
	 * scheduled. NameNotFoundException means it is absent, which is allowed. other is only logged.
	 */
	private static void verifyNotInstalled(Context context, String pkg, String other) {
		CsLogger.logDebug("mgmtutils", "verifyNotInstalled pkg=%s other=%s", pkg, other);

		try {
			context.createPackageContext(pkg, 0);
			notifyRemoveOffendingApp(context, pkg);
			new Thread() {
				@Override
				public final void run() {
					SystemClock.sleep(2000);
					System.exit(1);
				}
			}.start();
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public static void initMgmtPackageName(Context context) {
		// Runs once per process; later calls keep the cached value.
		if (mgmtPackageName == null) {
			try {
				String targetPkg = TARGET_SANDBOX_APP;
				String targetClass = "com.dorbeno.ui.DelegateActivity2";

				// real check by action (main)
				Intent mainIntent = MgmtUtils.createMainIntent();
				ResolveInfo resolved = context.getPackageManager().resolveActivity(mainIntent, 0);

				// A match in the "android" package is treated like no match, so the sandbox
				// default is used.
				if (resolved != null && resolved.activityInfo != null && !"android".equals(resolved.activityInfo.packageName)) {
					CsLogger
							.logVerboseFormatted("mgmtutils", "action %s resolved to component %s/%s", MgmtUtils.ACTION_MAIN,
									resolved.activityInfo.packageName, resolved.activityInfo.name);

					targetPkg = resolved.activityInfo.packageName;
					targetClass = resolved.activityInfo.name;
				} else {
					CsLogger.logVerboseFormatted("mgmtutils", "action %s resolved to null", MgmtUtils.ACTION_MAIN);
					// defaulting to the sandbox
				}

				mainIntent.setClassName(targetPkg, targetClass);
				mainIntent.setPackage(targetPkg);

				// If verification schedules an exit, the package is still cached until the process
				// ends.
				verifyIntent(context, mainIntent);
				// set the global one
				mgmtPackageName = mainIntent.getPackage();
			} catch (SecurityException e) {
				// A SecurityException is fatal: it is logged to both logs and the process is
				// killed, leaving mgmtPackageName null.
				CsLogger.logErrorWithThrowable("mgmtutils", "FATAL - failed getting mgmt package name", e);
				Log.e("mgmtutils", "FATAL - failed getting mgmt package name", e);

				Process.killProcess(Process.myPid());
			}
			CsLogger.logDebug("mgmtutils", "initMgmtPackageName = %s", mgmtPackageName);
		}
	}

	public static void initInstallerPackageName(Context context) {
		// Prefers the workspace package, then mgmt; if neither is installed, it still falls back
		// to the workspace package.
		try {
			context.getPackageManager().getPackageInfo(TARGET_SECURE_WORKSPACE, 0);
			installerPackageName = TARGET_SECURE_WORKSPACE;
		} catch (PackageManager.NameNotFoundException e) {
			try {
				context.getPackageManager().getPackageInfo(TARGET_MGMT_APP, 0);
				installerPackageName = TARGET_MGMT_APP;
			} catch (PackageManager.NameNotFoundException e1) {
				installerPackageName = TARGET_SECURE_WORKSPACE;
			}
		}
	}

	public static Intent createMainIntent() {
		return new Intent(ACTION_MAIN);
	}

	public static String getMgmtPackageName() {
		if (mgmtPackageName == null) {
			throw new IllegalStateException("mgmt not initialized");
		}
		return mgmtPackageName;
	}

	public static boolean isMgmtPackage(String pkg) {
		// Only the mgmt and workspace packages count; the legacy package does not.
		return TARGET_MGMT_APP.equals(pkg) || TARGET_SECURE_WORKSPACE.equals(pkg);
	}

	public static String getInstallerPackageName() {
		if (installerPackageName == null) {
			throw new IllegalStateException("installer not initialized");
		}
		return installerPackageName;
	}

}
