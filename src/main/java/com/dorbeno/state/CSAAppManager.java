/*
 * Keeps an install state for each package under policy, in a StateDatabase owned by the nested
 * content provider. Client methods send most requests to that provider as content resolver
 * queries, with a function name as the uri path and arguments as selection args. The provider's
 * query dispatches on that name, reads or writes the database, and returns results as MatrixCursor
 * rows of packageName and state, or as a single response column. On creation the provider
 * reconciles stored states with the sandbox package manager on a background thread and records the
 * outcome in initState. State changes are broadcast as messages, and setContext must be called
 * before any client method that queries the provider.
 */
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
import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import dorbeno.api.pkg.AppStateChanged;
import dorbeno.api.pkg.InstallErrorMsg;
import dorbeno.api.ui.AppManagerInitialized;
import dorbeno.api.ui.GlobalPropsReceived;
import com.dorbeno.activation.LoaderManager;
import com.dorbeno.api.DevicePolicy.AppPolicy;
import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.Msg;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.json.JacksonJsonWrapper;
import com.dorbeno.install.CSAPackageInfoEx;
import com.dorbeno.install.PackageManagerImpl;
import com.dorbeno.install.PkgUtils;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.GlobalProps;
import com.dorbeno.util.ListUtils;
import com.dorbeno.util.Mapper;
import com.dorbeno.util.MgmtUtils;
import com.dorbeno.util.SideLoad;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * Client side access to the state of each package, which is kept by
 * {@link CSAAppManagerProvider} and reached through the content
 * resolver.
 */
public final class CSAAppManager {

	/**
	 * Singleton created on the first getInstance call under lock; the instance has no fields of
	 * its own.
	 */
	private static CSAAppManager instance;
	private static Object lock = new Object();

	/**
	 * Set by setContext; every client method that queries the provider dereferences it, and the
	 * provider also uses it when notifying LoaderManager.
	 */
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

	/**
	 * Failure and skip states come in pairs, and the one stored depends on whether the package is
	 * mandatory, whatever the caller passed. Example: DownloadFailed for a package whose policy
	 * has mandatory false becomes DownloadSkipped, while DownloadSkipped for the sandbox package
	 * becomes DownloadFailed. A missing policy counts as not mandatory.
	 */
	public static void setPackageState(String packageName, AppState state) {
		AppState pState = state;
		// The provider rejects prefixed names, so the name is stripped before the policy lookup
		// and before it is sent.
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

		// The selection args carry the stripped name and the enum name; the returned cursor holds
		// no data and is only closed.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/setPackageState"), null, null, new String[] {
				normalized, pState.toString() }, null);
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Names are sent as given, without stripping, to setPackageStateUpdate, which makes this list
	 * the set of packages waiting for update.
	 */
	public static void setPackageStates(String... packages) {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/setPackageStateUpdate"), null, null, packages,
				null);
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Prefixed names are rejected with an exception rather than stripped. When the provider gives
	 * no row, for example because its query returned null after failed initialization, the result
	 * is an AppInfo with state Invalid rather than null.
	 */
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

				// Column 0 is the package name and column 1 the enum name, matching the
				// MatrixCursor the provider builds; valueOf throws if the name is unknown.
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

	/**
	 * The provider answers with a single row holding 1 or 0; a null or empty cursor counts as no
	 * alerts.
	 */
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

	/**
	 * Returns the name of each package in a state the provider treats as fatal, read from the
	 * response column; hasFatals is true whenever this list is not empty.
	 */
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

	/**
	 * Before wiping every stored state, the provider removes pending commands for packages in the
	 * two off-market mismatch and download-failed states.
	 */
	public static void clearAll() {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/clearAll"), null, null, null, null);
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * The name is stripped before sending, so prefixed and plain names clear the same entry.
	 */
	public static void clearPackage(String packageName) {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/clear"), null, null, new String[] {
				CsUtils.stripDorbenoPrefix(packageName) }, null);
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Returns a Vector with one AppInfo per stored entry, or an empty one when the cursor is null
	 * or has no rows.
	 */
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

	/**
	 * Same row layout as getAllInfos, filtered by the provider to the one state passed by enum
	 * name.
	 */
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

	/**
	 * Builds a lookup by package name from getAllInfos; if two entries shared a name, the later
	 * one would replace the earlier.
	 */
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
		// When PackageInstallUtils reports no transaction-too-large condition, nothing is written
		// and false is returned.
		if (!PackageInstallUtils.isTransactionTooLarge(context)) {
			return false;
		}

		// Names are collected first; each is then written through the client setPackageState, one
		// provider call per package. Entries whose state reports isInSandbox are left alone.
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

	/**
	 * A null cursor is reported as initialized, and the provider's query returns null once
	 * initState is INITIALIZATION_FAILED, so that case reads as true; an empty cursor reads as
	 * false.
	 */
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

	/**
	 * Asks the provider to drop entries whose packages left the policy, then recompute the states
	 * of enterprise-source apps against their installed versions.
	 */
	public static void handleNewPolicy() {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.dorbeno.state2/handleNewPolicy"), null, null, null, null);
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * A package qualifies only when its name lacks the excluded substring and
	 * CsUtils.isPackageWhitelisted accepts it.
	 */
	public static boolean isEligiblePackage(String packageName) {
		return !packageName.contains("com.dorbeno.mdm") && CsUtils.isPackageWhitelisted(packageName);
	}

	/**
	 * Any exception from the package manager lookup, including NameNotFoundException for an absent
	 * package, leaves the result false.
	 */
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
		// Prefixed names are ignored here, whereas setPackageState strips them.
		if (CsUtils.matchesDorbenoPrefix(packageName)) {
			return;
		}
		Context ctx = context;
		try {

			String pkg = packageName;

			DevicePolicy.AppPolicy policy = PolicyClient.getInstance().getAppPolicy(pkg);

			if (policy != null) {

				// Only packages with a policy and a loader mismatch change state; any other status
				// leaves the stored state as it is.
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
			// Exceptions from the policy or package manager are logged and swallowed, so callers
			// never see a failure.
			CsLogger.logErrorWithThrowable("appmanager", " error loading package info for " + packageName, ex);
		}
	}

	/**
	 * To manage the state of each package, we use a content provider. 
	 * To access all kinds data surrounding state, one might use this provider using contentResolver
	 * URI must be content://com.dorbeno.state2/function, the arguments are passed as selection args.
	 * @See query
	 */
	public static class CSAAppManagerProvider extends ContentProvider {
		/**
		 * Created lazily by the synchronized getAppManager, so concurrent callers share one
		 * database object.
		 */
		private StateDatabase appManager;
		/**
		 * Epoch milliseconds after which skipped entries are cleared again; -1 means nothing
		 * stored and -2 means the stored value could not be read. Both negative values make query
		 * reread the preference on its next call.
		 */
		private long clearStateTime = -1;

		/**
		 * Queries are refused only in INITIALIZATION_FAILED; while NOT_INITIALIZED or POSTPONED
		 * they are served from whatever the database holds.
		 */
		InitState initState = InitState.NOT_INITIALIZED;

		@Override
		public boolean onCreate() {
			CsLogger.logDebug("appmanager", "provider onCreate", new Object[0]);
			JacksonJsonWrapper.ensureLoaded();

			// Reconciliation runs on its own thread so onCreate returns at once; queries can
			// arrive before it finishes.
			new Thread() {
				@Override
				public void run() {
					try {
						reconcileWithOs();
					} catch (RuntimeException e) {
						// already logged; initState stays INITIALIZATION_FAILED
					}
				}
			}.start();

			return true;
		}

		/**
		 * make sure the appManager's state is in sync with the OS
		 */
		private void reconcileWithOs() {
			CsLogger.logDebug("appmanager", "reconcileWithOs");
			try {

				long startTime = new Date().getTime();
				// Initialized first because every status and package info lookup below goes
				// through PackageManagerBase.get().
				PackageManagerImpl.init(getContext());
				// Without the GlobalProps cache no reconciliation is done; the else branch
				// postpones it until a GlobalPropsReceived message arrives.
				if (GlobalProps.hasCache(getContext())) {

					// list of packages in sandbox
					List<CSAPackageInfoEx> sbPackages = PackageManagerBase.get().getCachedPackageInfos();
					// Only prefixed cache entries are checked, using the stripped name. These
					// calls resolve to the provider's own setPackageState, getAppInfo and
					// clearPackage, so they write the database directly, without the client's
					// mandatory folding.
					for (CSAPackageInfoEx packageInfoEx : sbPackages) {
						String packageName = packageInfoEx.package_name;
						if (CsUtils.matchesDorbenoPrefix(packageName)) {
							PackageStatus status = PackageManagerBase.get().getStatus(CsUtils.stripDorbenoPrefix(packageName));
							if (status == PackageStatus.AppLoaderMismatch) {
								setPackageState(CsUtils.stripDorbenoPrefix(packageName), AppState.MismatchInSandbox);
							}
							if (status != PackageStatus.AppLoaderMismatch && getAppInfo(CsUtils.stripDorbenoPrefix(packageName)).state == AppState.MismatchInSandbox) {
								// no longer mismatched: drop the stale state
								clearPackage(CsUtils.stripDorbenoPrefix(packageName));
							}
						}
					}

					/**
					 *  possible mhash change, when the apk gets updated and installing version is solely determined by version number.
					 *  if version calculation changed, need to verify that cache uses new logic
					 */
					PolicyClient.waitForInstance();
					if (PolicyClient.getInstance().isPolicyLoaded() && CSAAppManager.isSandboxInstalled(getContext())) {
						// A difference from the time stored on the previous run means the client
						// apk was updated since, so each policy app that is not OkInSandbox is
						// removed from the package cache. When both reads fail they are both -1
						// and equal, so nothing is removed.
						long currentApkUpdate = getClientApkUpdateTime();
						long lastApkUpdate = getLastClientApkUpdate();
						CsLogger.logDebug("appmanager", "apk update=%s last=%s", currentApkUpdate, lastApkUpdate);
						if (currentApkUpdate != lastApkUpdate) {
							CsLogger.logDebug("appmanager","updated client. invalidate apps with no loaders (potential mhash calculation fix)");
							for (AppPolicy appPolicy : PolicyClient.getInstance().getDevicePolicy().app_rules) {
								PackageStatus status = PackageManagerBase.get().getStatus(CsUtils.stripDorbenoPrefix(appPolicy.package_name));
								if (status != PackageStatus.OkInSandbox) {
									CsLogger.logDebug("appmanager","pkg=%s state=%s - remove from cache", appPolicy.package_name, status);
									PkgUtils.removeCachedPackage(getContext(), appPolicy.package_name);
								}
							}						
						}
						// The new time is stored after the check, so the cache is invalidated once
						// per client update; a failed write is only logged, and the next start
						// repeats the invalidation.
						try {
							getContext().getSharedPreferences("appmanager-prefs", Context.MODE_PRIVATE)
								.edit().putLong("last_client_apk_update", currentApkUpdate).commit();
						} catch (Exception e) {
							CsLogger.logVerbose("appmanager","failed updating last_client_apk_update");
						}
					}

					// Reached after the sandbox check whether or not a policy is loaded; without a
					// policy or the sandbox package, the apk check is simply skipped.
					initState = InitState.INITIALIZED;
				} else {
					CsLogger.logDebug("appmanager", "no global.props. skipping reconcileWithOs");
					initState = InitState.INITIALIZATION_POSTPONED;
					// reconcileOnce is synchronized on the listener and runs only while POSTPONED,
					// so a repeated message after a run does nothing; the router is stopped once a
					// run returns without throwing.
					MsgRouter router = new MsgRouter(getContext());
					MsgListener globalListener = new MsgListener() {
						@Override
						public void onMessage(Msg message) {
							reconcileOnce();
						}
						private synchronized void reconcileOnce() {
							if (initState == InitState.INITIALIZATION_POSTPONED) {
								reconcileWithOs();
								router.stopAll();
							}
						}
					};
					router.register(GlobalPropsReceived.class, globalListener);
				}

				CsLogger.logDebug("appmanager", "onCreate total time " + (new Date().getTime() - startTime));
			} catch (Exception ex) {
				// initState becomes INITIALIZATION_FAILED, which makes every later query return
				// null, and the rethrow means AppManagerInitialized is not sent.
				CsLogger.logErrorWithThrowable("appmanager", "failed reconciling", ex);
				initState = InitState.INITIALIZATION_FAILED;
				throw new RuntimeException("failed reconciling", ex);
			}

			// Sent both after a full reconciliation and after postponing, so the message alone
			// does not mean the state is INITIALIZED.
			MsgHandler.send(getContext(), new AppManagerInitialized());
		}

		private synchronized StateDatabase getAppManager() {
			if (appManager == null) {
				appManager = new StateDatabase(getContext());
			}
			return appManager;
		}

		/**
		 * Returns the stored next clear time, -1 when none is stored, or -2 when reading Prefs
		 * throws.
		 */
		private static long readClearStateTime() {
			long ret = -1;

			try {
				ret = Prefs.getPrefs().getLong("clear_state_time", -1);
			} catch (Throwable t) {
				CsLogger.logErrorWithThrowable("appmanager", "failed retrieving clear_state_time", t);
				ret = -2;
			}

			return ret;
		}

		/**
		 * Once a package is InstallFailed, later calls leave it there until its entry is removed
		 * or overwritten by bulkUpdate. InstallErrorMsg is sent only on a real change into a
		 * failure, skip or AppSkipped state, with a reason for each group.
		 */
		final void setPackageState(String packageName, AppState state) {
			if (CsUtils.matchesDorbenoPrefix(packageName)) {
				throw new IllegalArgumentException("Invalid argument : " + packageName + " did you mean " + CsUtils.stripDorbenoPrefix(packageName)
						+ " ?");
			}

			StateDatabase db = getAppManager();
			AppState orig = db.getState(packageName);
			if (orig != AppState.InstallFailed) {
				CsLogger.logDebug("appmanager", "pSetPackageState package - " + packageName + ", state - " + state);
				db.setState(packageName, state);
				if (orig!=state){
					InstallErrorMsg msg = new InstallErrorMsg();
					msg.packageName = packageName;
					switch(state){
					case InstallFailed:
					case InstallSkipped:
						msg.reason="install_error";
						MsgHandler.send(getContext(), msg);
						break;
					case ServerError:
					case ServerSkip:
						msg.reason="loader_error";
						MsgHandler.send(getContext(), msg);
						break;
					case DownloadFailed:
					case DownloadSkipped:
						msg.reason="download_error";
						MsgHandler.send(getContext(), msg);
						break;
					case ClientFailed:
					case ClientSkipped:
						msg.reason="extract_error";
						MsgHandler.send(getContext(), msg);
						break;
					case AppSkipped:
						msg.reason="market_skipped";
						MsgHandler.send(getContext(), msg);
						break;

					}
				}
				// The lock command is sent on every PendingInstall write, even when the state was
				// already PendingInstall.
				if (state == AppState.PendingInstall){
					SandboxServiceClient.sendLockCommand(getContext(), packageName);
				}
			} else {
				CsLogger.logDebug("appmanager", "ignoring set package state from InstallFailed to " + state);
			}
			// Sent even when the write was ignored, so listeners always receive the current alert
			// flag.
			AppStateChanged msg = new AppStateChanged(); 
			msg.hasAlerts = hasAlerts();
			MsgHandler.send(getContext(), msg);

			// Runs outside the InstallFailed guard, so the loader manager is notified with false
			// even when the state was not written; it uses the outer static context.
			if(state.equals(AppState.OffMarketAppNeedsUpdate))
			{
				LoaderManager.getInstance().notifyLoaderInstalled(CSAAppManager.context,packageName, false);
			}
		}

		private void setPackageStates(String[] values) {
			/*
			 * set needed states
			 */
			getAppManager().removeByState(AppState.WaitingForUpdate);
			for (String pkg : values) {
				AppInfo appInfo = this.getAppInfo(pkg);
				// don't mess with packages that are pending install, skipped,
				// failed or have an off market issue
				if (appInfo.state != AppState.PendingInstall && !appInfo.state.isSkippedOrFailed() && !appInfo.state.isOffMarketIssue()) {
					// Goes through the outer client setPackageState and the content resolver, not
					// straight to the database, so the name is stripped and mandatory folding
					// applies.
					CSAAppManager.getInstance().setPackageState(pkg, AppState.WaitingForUpdate);
				}
			}

			List<String> asList = Arrays.asList(values);

			/*
			 * clear pending installs not in the given list
			 */
			List<AppInfo> pendingInstalls = getAppManager().getInfosByState(AppState.PendingInstall);
			for (AppInfo appInfo : pendingInstalls) {
				if (!asList.contains(appInfo.packageName))
					getAppManager().removeState(appInfo.packageName);
			}
		}

		/**
		 * Writes each state as given, without the InstallFailed guard, the prefix check or any of
		 * the messages that setPackageState sends.
		 */
		private void bulkUpdate(List<AppInfo> values) {
			CsLogger.logDebug("appmanager", "bulkUpdates");

			StateDatabase db = getAppManager();
			for (AppInfo appInfo : values) {
				db.setState(appInfo.packageName, appInfo.state);
			}
		}

		/**
		 * Wraps the stored state with the name as given, so getAppInfo always yields one row, even
		 * for a package with no entry.
		 */
		private AppInfo getAppInfo(String packageName) {
			StateDatabase db = getAppManager();
			return new AppInfo(packageName, db.getState(packageName));
		}

		/**
		 * True when any entry is AppSkipped or reports isSkippedOrFailed; the second pass runs
		 * only when the first found no AppSkipped entry.
		 */
		private boolean hasAlerts() {
			boolean hasAlerts = false;

			List<AppInfo> allInfos = getAppManager().getAllInfos();
			for (AppInfo info : allInfos) {
				if (info.state == AppState.AppSkipped) {
					hasAlerts = true;
					break;
				}
			}

			if (!hasAlerts) {
				allInfos = getAppManager().getAllInfos();
				for (AppInfo info : allInfos) {
					if (info.state.isSkippedOrFailed()) {
						hasAlerts = true;
						break;
					}
				}
			}
			return hasAlerts;
		}

		/**
		 * Only the two off-market states have their commands removed, but clearAll then drops
		 * every stored state, not just those.
		 */
		private void clearSkipped() {
			CsLogger.logDebug("appmanager", "clearSkipped");

			AppState[] toRemove = new AppState[] {
					AppState.OffMarketAppVersionMismatch,
					AppState.OffMarketAppDownloadFailed
			};

			List<AppInfo> skipped = getAppManager().getInfosByState(toRemove);
			// remove transfers
			for (AppInfo appInfo : skipped) {
				CsLogger.logVerbose("appmanager", "clearing download for :" + appInfo.packageName);
				CommandManager.getInstance().removeCommand(appInfo.packageName, true);
			}

			getAppManager().clearAll();
		}

		final void clearPackage(String packageName) {
			CsLogger.logVerbose("appmanager", "clearing package " + packageName);
			getAppManager().removeState(packageName);
		}

		/**
		 * Removes entries that are no longer reflected in the policy
		 */
		private void removeNonPolicyEntries() {
			CsLogger.logVerbose("appmanager", "clearing non policy entries");
			StateDatabase appState = getAppManager();
			List<AppInfo> infos = appState.getAllInfos();
			for (AppInfo appInfo : infos) {
				/*
				 * Keep sandbox, mgmt, and policy packages. Delete other packages.
				 */
				if (!CsUtils.isSandboxPackage(appInfo.packageName) && !MgmtUtils.isMgmtPackage(appInfo.packageName) &&
						(PolicyClient.getInstance().getAppPolicy(appInfo.packageName)) == null) {
					CsLogger.logVerbose("appmanager", "package " + appInfo.packageName + " is no longer in the policy, removing");
					appState.removeState(appInfo.packageName);
				}
			}
		}

		/**
		 * -1 when nothing is stored or the preferences cannot be read; reconcileWithOs compares it
		 * with getClientApkUpdateTime.
		 */
		final long getLastClientApkUpdate() {
			long ret = -1;
			try {
				ret = getContext().getSharedPreferences("appmanager-prefs", Context.MODE_PRIVATE)
					.getLong("last_client_apk_update", -1);
			} catch (Exception e) {
			}
			return ret;
		}

		@SuppressLint("NewApi")
		final long getClientApkUpdateTime() {
			try {
				// Reads the lastUpdateTime of this app's own package; any failure gives -1.
				String myPackageName = getContext().getPackageName();
				PackageInfo myPackageInfo = getContext().
					getPackageManager().getPackageInfo(myPackageName, 0);
				long myLastUpdateTime = myPackageInfo.lastUpdateTime;
				return myLastUpdateTime;
			} catch (Exception e) {
				CsLogger.logDebug("appmanager","ex", e);
				return -1;
			}
		}

		/**
		 * Dispatches on the first path segment of the uri, e.g.
		 * content://com.dorbeno.state2/setPackageState. Arguments are passed in the
		 * selection args. Functions that return data do so in a cursor, the others
		 * return null.
		 */
		@Override
		public synchronized Cursor query(Uri uri, String[] cursortableColumnStrings, String command1, String[] command2, String command3) {
			// After failed initialization every call returns null, which the client methods treat
			// as an empty answer.
			if (initState == InitState.INITIALIZATION_FAILED)
				return null;

			long start = new Date().getTime();
			try {

				// A negative value means unknown, so it is reread from Prefs on every query until
				// a real time is stored.
				if (clearStateTime < 0 ) {
					// load it for the first time
					clearStateTime = readClearStateTime();
				}
				// Skipped entries are cleared when no time is stored or the stored time has
				// passed, but not when Prefs could not be read. The next time is set only when a
				// policy is loaded: with an interval of 24 hours it is now plus 24 × 3,600,000 =
				// 86,400,000 ms. Without a policy clearStateTime stays -1, so each query clears
				// skipped entries again.
				if (clearStateTime != -2 && (clearStateTime == -1 || clearStateTime < new Date().getTime())) {
					CsLogger.logVerbose("appmanager", "clear all state is required");
						getAppManager().removeByState(AppState.AppSkipped);
						if (PolicyClient.getInstance() != null && PolicyClient.getInstance().isPolicyLoaded()) {
							clearStateTime = new Date().getTime()
									+ PolicyClient.getInstance().getDevicePolicy().properties.retry_skipped_installations_interval * 60L * 60L * 1000L;
							Prefs.getPrefs().putLong("clear_state_time", clearStateTime);
						}
				}

				// Only the first path segment is matched; an empty path or an unknown name returns
				// null, as do the functions that only write.
				List<String> uris = uri.getPathSegments();
				if (uris != null && uris.size() > 0) {
					if ("setPackageState".equals(uris.get(0))) {
						// command2 is the selection args array, here the name and the enum name;
						// valueOf throws on an unknown state name.
						setPackageState(command2[0], AppState.valueOf(command2[1]));
					} else if ("setPackageStateUpdate".equals(uris.get(0))) {
						setPackageStates(command2);
					} else if ("bulkUpdate".equals(uris.get(0))) {
						// Each selection arg is an AppInfo in JSON, deserialized with JsonProvider
						// before the unguarded bulk write.
						CsLogger.logDebug("appmanager", "query uri - " + uri + " strings - " + CsUtils.arrayToString(command2));
						List<AppInfo> appInfos = new Vector<AppInfo>();
						for (String string : command2) {
							appInfos.add(JsonProvider.deserialize(string, AppInfo.class));
						}
						bulkUpdate(appInfos);
					} else if ("getAppInfo".equals(uris.get(0))) {
						MatrixCursor cursor = new MatrixCursor(new String[] { "packageName", "state" });
						AppInfo info = getAppInfo(command2[0]);
						cursor.addRow(new Object[] { info.packageName, info.state.toString() });
						return cursor;
					} else if ("hasAlerts".equals(uris.get(0))) {
						MatrixCursor cursor = new MatrixCursor(new String[] { "response" });
						cursor.addRow(new Object[] { hasAlerts() ? 1 : 0 });
						return cursor;
					} else if ("getFatals".equals(uris.get(0))) {
						MatrixCursor cursor = new MatrixCursor(new String[] { "response" });

						// These five states count as fatal; their names go into the single
						// response column that the client getFatals reads by name.
						List<AppInfo> errorPackages = getAppManager().getInfosByState(AppState.ServerError, AppState.ClientFailed,
								AppState.InstallFailed, AppState.DownloadFailed, AppState.TransactionTooLarge);

						CsLogger.logVerbose("appmanager", "getFatalErrors: error packages = " + errorPackages);
						List<String> errorPackageNames = ListUtils.map(errorPackages, new Mapper() {
							@Override
							public Object apply(Object value) {
								return ((AppInfo) value).packageName;
							}
						});

						for (String string : errorPackageNames) {
							cursor.addRow(new String[] { string });
						}
						return cursor;
					} else if ("clearAll".equals(uris.get(0))) {
						// The clearAll function maps to clearSkipped, which removes commands
						// before wiping the database.
						clearSkipped();
					} else if ("clear".equals(uris.get(0))) {
						clearPackage(command2[0]);
					} else if ("getAllInfos".equals(uris.get(0))) {
						MatrixCursor cursor = new MatrixCursor(new String[] { "packageName", "state" });
						for (AppInfo info : (List<AppInfo>) getAppManager().getAllInfos()) {
							cursor.addRow(new String[] { info.packageName, info.state.toString() });
						}
						return cursor;
					} else if ("getInfosByState".equals(uris.get(0))) {
						AppState state = AppState.valueOf(command2[0]);
						MatrixCursor cursor = new MatrixCursor(new String[] { "packageName", "state" });
						for (AppInfo info : (List<AppInfo>) getAppManager().getInfosByState(state)) {
							cursor.addRow(new String[] { info.packageName, info.state.toString() });
						}
						return cursor;
					} else if ("handleNewPolicy".equals(uris.get(0))) {
						/*
						 * apps no longer in the policy should be removed from the
						 * appmanager
						 */
						removeNonPolicyEntries();
						markOffMarketAppsStates();
					} else if ("isInitialized".equals(uris.get(0))) {
						MatrixCursor cursor = new MatrixCursor(new String[] { "response" });
						// Only INITIALIZED answers 1; NOT_INITIALIZED and POSTPONED both answer 0.
						boolean value = initState == InitState.INITIALIZED;
						cursor.addRow(new Object[] { value ? 1 : 0 });

						return cursor;
					}

				}
				return null;
			} finally {
				long now = new Date().getTime();
				long took = (now - start);
				// Calls taking more than 1 ms are logged with their uri, whether they returned or
				// threw.
				if (took > 1) { // log slow operations
					CsLogger.logVerbose("appmanager", "total time for " + uri + " was " + took);
				}
			}
		}

		/**
		 * <ul>
		 * <li>if version match, the app is "InSandbox"
		 * <li>if version doesn't match the app is "OffMarketAppNeedsUpdate" or "OffMarketAppVersionMismatch"
		 * <li>if the app is missing outside the sandbox, the app is set to AppMissing
		 * </ul>
		 */
		private void markOffMarketAppsStates() {
			CsLogger.logDebug("appmanager", "pMarkOffMarketAppsStates");

			if (!PolicyClient.getInstance().isPolicyLoaded()) {
				CsLogger.logVerbose("appmanager", "aborting pMarkOffMarketAppsStates, no policy is loaded");
			} else {

				// Only rules with source enterprise are checked; null rules are skipped.
				for (AppPolicy appPolicy : PolicyClient.getInstance().getDevicePolicy().app_rules) {
					if (appPolicy == null) {
						continue;
					}

					// check if this is an off market app
					if ("enterprise".equals(appPolicy.source)) {
						try {
							CSAPackageInfoEx pInfo = PackageManagerBase.get().getPackageInfo(appPolicy.package_name,false);
							PackageStatus status = PackageManagerBase.get().getStatus(appPolicy.package_name);
							AppInfo info = getAppInfo(appPolicy.package_name);
							CsLogger.logDebug("appmanager", String.format(
									"State for package [%s]: CSAPackageManager state is: [%s], CSAAppManager package state is: [%s]. installed app versionCode is: [%d], policy versionCode is: [%d]",
									appPolicy.package_name, status, info.state, pInfo.versioncode, appPolicy.versioncode_target));

							// installed in the sandbox: compare the versions
							if (status == PackageStatus.OkInSandbox) {
								// Example: target 7 with installed 7 gives InSandbox; target 5
								// with installed 7 gives InSandbox only when SideLoad has no entry
								// for the package; target 8 with installed 7 gives
								// OffMarketAppNeedsUpdate.
								if (appPolicy.versioncode_target <= pInfo.versioncode &&
										(appPolicy.versioncode_target == pInfo.versioncode || !SideLoad.hasEntry(appPolicy.package_name))) {
									setPackageState(appPolicy.package_name, AppState.InSandbox);

								} else {
									setPackageState(appPolicy.package_name, AppState.OffMarketAppNeedsUpdate);
								}
							} else if (status == PackageStatus.AppLoaderMismatch) {
								// With a loader mismatch the state changes only when the versions
								// differ; equal versions keep the current state.
								if (pInfo.versioncode != appPolicy.versioncode_target) {
									setPackageState(appPolicy.package_name, AppState.OffMarketAppVersionMismatch);
								}
							} else if (status == PackageStatus.OnlyInSandbox || status == PackageStatus.NotInstalled) {
								setPackageState(appPolicy.package_name, AppState.AppMissing);
							}
						} catch (PackageManager.NameNotFoundException e) {
							// the package is not installed.
							CsLogger.logVerbose("appmanager", "app is not installed : " + appPolicy.package_name);
							AppInfo info = getAppInfo(appPolicy.package_name);
							// A package missing from the package manager is marked as needing an
							// update unless it is already skipped, failed, or pending or updating
							// off market; those states are kept.
							if (!info.state.isSkippedOrFailed() && !info.state.isFailed() && !info.state.isOffMarketPendingOrUpdate()) {
								setPackageState(appPolicy.package_name, AppState.OffMarketAppNeedsUpdate);
							}
						} catch (IOException e) {
							// An IOException leaves this package's state unchanged and the loop
							// moves on to the next rule.
							CsLogger.logVerboseWithThrowable("appmanager", "error verifying app version with policy", e);
						}
					}
				}
			}
		}

		@Override
		public String getType(Uri uri) {
			// Only query is implemented; getType, insert, delete and update return null or 0, so
			// every read and write goes through query's function names.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
