package com.dorbeno.state;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.install.PackageStatus;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.PackageInstallUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Client side access to the state of each package, which is kept by
 * {@link CSAAppManager$CSAAppManagerProvider} and reached through the content
 * resolver.
 */
public final class CSAAppManager {

	private static CSAAppManager instance;
	private static Object lock = new Object();

	static Context context;

	public static CSAAppManager getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new CSAAppManager();
				}
			}
		}
		return instance;
	}

	private CSAAppManager() { 
	}

	public static void setContext(Context appContext) {
		context = appContext;
	}

	public static void setPackageState(String packageName, AppState state) {
		AppState pState = state;
		String normalized = CsUtils.stripDorbenoPrefix(packageName);

		DevicePolicy.AppPolicy p = PolicyClient.getInstance().getAppPolicy(normalized);
		boolean isMandatory = p != null ? p.mandatory : false;

		// mandatory-related states should be applied also for Default and Sandbox package
		if (CsUtils.isSandboxPackage(normalized) || CsUtils.isDefaultPackage(normalized)) {
			isMandatory = true;
		}

		switch (pState) {
		case InstallFailed:
		case InstallSkipped:
			pState = isMandatory ? AppState.InstallFailed : AppState.InstallSkipped;
			break;
		case ServerError:
		case ServerSkip:
			pState = isMandatory ? AppState.ServerError : AppState.ServerSkip;
			break;
		case DownloadFailed:
		case DownloadSkipped:
			pState = isMandatory ? AppState.DownloadFailed : AppState.DownloadSkipped;
			break;
		case ClientFailed:
		case ClientSkipped:
			pState = isMandatory ? AppState.ClientFailed : AppState.ClientSkipped;
			break;
		default:
			break;
		}

		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/setPackageState"), null, null, new String[] {
				normalized, pState.toString() }, null);
		if (cursor != null) {
			cursor.close();
		}
	}

	public static void setPackageStates(String... packages) {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/setPackageStateUpdate"), null, null, packages,
				null);
		if (cursor != null) {
			cursor.close();
		}
	}

	public static AppInfo getAppInfo(String packageName) {
		if (CsUtils.matchesDorbenoPrefix(packageName)) {
			throw new IllegalArgumentException("Invalid agrument : " + packageName + " did you mean " + CsUtils.stripDorbenoPrefix(packageName)
					+ " ?");
		}

		AppInfo appInfo = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/getAppInfo"), null, null, new String[] {
					packageName }, null);

			if (cursor != null && cursor.moveToFirst()) {

				appInfo = new AppInfo(cursor.getString(0), AppState.valueOf(cursor.getString(1)));
			}
			if (appInfo == null) {
				appInfo = new AppInfo(packageName, AppState.Invalid);
			}

			return appInfo;
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
	}

	public static boolean hasAlerts() {

		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/hasAlerts"), null, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0) == 1;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	public static boolean hasFatals() {
		return getFatals().isEmpty() == false;
	}

	public static ArrayList<String> getFatals() {

		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/getFatals"), null, null, null, null);
		ArrayList<String> errorPackages = new ArrayList<String>();

		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					errorPackages.add(cursor.getString(cursor.getColumnIndex("response")));
				} while (cursor != null && cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return errorPackages;
	}

	public static void clearAll() {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/clearAll"), null, null, null, null);
		if (cursor != null) {
			cursor.close();
		}
	}

	public static void clearPackage(String packageName) {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/clear"), null, null, new String[] {
				CsUtils.stripDorbenoPrefix(packageName) }, null);
		if (cursor != null) {
			cursor.close();
		}
	}

	public static List<AppInfo> getAllInfos() {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/getAllInfos"), null, null, null, null);
		List<AppInfo> appInfos = new Vector<AppInfo>();
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					AppInfo appInfo = new AppInfo(cursor.getString(0), AppState.valueOf(cursor.getString(1)));
					appInfos.add(appInfo);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return appInfos;
	}

	public static List<AppInfo> getInfosByState(AppState state) {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/getInfosByState"), null, null,
				new String[] { state.toString() }, null);
		List<AppInfo> appInfos = new Vector<AppInfo>();

		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					AppInfo appInfo = new AppInfo(cursor.getString(0), AppState.valueOf(cursor.getString(1)));
					appInfos.add(appInfo);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return appInfos;
	}

	public static Map<String, AppInfo> getInfoMap() {
		List<AppInfo> infos = getAllInfos();
		Map<String, AppInfo> infoMap = new HashMap<String, AppInfo>();
		for (AppInfo info : infos) {
			infoMap.put(info.packageName, info);
		}
		return infoMap;
	}

	/**
	 * Set state for all non sandbox apps if needed
	 * 
	 * @return true if {@link AppState#TransactionTooLarge} was set
	 */
	public static boolean markTransactionTooLarge() {
		if (!PackageInstallUtils.isTransactionTooLarge(context)) {
			return false;
		}

		List<AppInfo> infos = getAllInfos();
		ArrayList<String> markAsTransactionTooLarge = new ArrayList<String>();
		for (AppInfo appInfo : infos) {
			if (!appInfo.state.isInSandbox()) {
				markAsTransactionTooLarge.add(appInfo.packageName);
			}
		}

		for (String packageName : markAsTransactionTooLarge) {
			setPackageState(CsUtils.stripDorbenoPrefix(packageName), AppState.TransactionTooLarge);
		}
		return true;
	}

	public static boolean isInitialized() {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/isInitialized"), null, null, null, null);
		try {
			if (cursor == null) {
				return true;
			}

			if (cursor.moveToFirst()) {
				return cursor.getInt(0) == 1;
			} else {
				return false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static void handleNewPolicy() {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/handleNewPolicy"), null, null, null, null);
		if (cursor != null) {
			cursor.close();
		}
	}

	public static boolean isEligiblePackage(String packageName) {
		return !packageName.contains("com.dorbeno.mdm") && CsUtils.isPackageWhitelisted(packageName);
	}

	public static boolean isSandboxInstalled(Context context) {

		boolean dorbenoInstalled = false;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo("com.dorbeno.sandbox", 0);
			if (pi != null) {
				dorbenoInstalled = true;
			}
		} catch (Exception e) {

		}

		return dorbenoInstalled;
	}

	/**
	 * Marks a policy package whose sandbox loader became mismatched as
	 * {@link AppState#MismatchInSandbox} and locks the workspace when the
	 * package is mandatory.
	 */
	public static void refreshPackageState(String packageName) {
		CsLogger.logVerbose("appmanager", "updating packge state : " + packageName);
		if (CsUtils.matchesDorbenoPrefix(packageName)) {
			return;
		}
		Context ctx = context;
		try {

			String pkg = packageName;

			DevicePolicy.AppPolicy policy = PolicyClient.getInstance().getAppPolicy(pkg);

			if (policy != null) {

				if (PackageManagerBase.get().getStatus(pkg) == PackageStatus.AppLoaderMismatch) {
					AppState uiState = AppState.MismatchInSandbox;
					CSAAppManager.getInstance().setPackageState(pkg, uiState);
					// see if workspace should be locked
					if (policy.mandatory && SandboxServiceClient.hasKey(ctx)) {
						CsLogger.logVerbose("appmanager", String.format("package %s became mismatched, locking workspace", pkg));
						SandboxServiceClient.lockAndShowLockScreen(ctx);
					}
				}
			}

		} catch (Exception ex) {
			CsLogger.logErrorWithThrowable("appmanager", " error loading package info for " + packageName, ex);
		}
	}
}
