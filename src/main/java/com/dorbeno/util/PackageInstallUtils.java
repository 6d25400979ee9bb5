/*
 * Checks an APK against the installed copy of the same package before install and returns an
 * InstallCheckResult; it also estimates Binder transaction sizes for provider listings. A
 * process-wide instance created by init holds a ProvidersCache. The cache is built only in the
 * :netui process or after enableForceProviders, and updateProviders keeps it current as packages
 * change. checkPackageBeforeInstall runs ordered checks, each only while the result is still OK:
 * signatures, downgrade, name, shared user id, authority conflicts, then the enterprise policy's
 * minimum version. The size helpers write objects into a Parcel and measure the bytes written.
 */
package com.dorbeno.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.api.DevicePolicy.AppPolicy;
import com.dorbeno.install.CSAPackageInfoEx;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.policy.PolicyClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * checks on packages before install
 */
@SuppressLint("NewApi")
public final class PackageInstallUtils {
	private static PackageInstallUtils instance;
	private Context context;
	/**
	 * Read only in the constructor, so enableForceProviders must be called before init to make a
	 * cache get built.
	 */
	private static boolean forceProviders = false;
	private ProvidersCache providerRegistry;

	/**
	 * Later calls are ignored, so the first context passed is the one kept.
	 */
	public static synchronized void init(Context context) {
		if (instance == null) {
			CsLogger.logVerbose("pkginstutils", "creating instance");
			instance = new PackageInstallUtils(context);
		}
	}

	public static void enableForceProviders() {
		forceProviders = true;
	}

	/**
	 * Null until init has run.
	 */
	public static synchronized PackageInstallUtils getInstance() {
		return instance;
	}

	private PackageInstallUtils(Context ctx) {
		this.context = ctx;

		// init only in :netui OR when explicitly forced
		if (CsUtils.currentProcessName().contains(":netui") || forceProviders) {
			CsLogger.logVerboseFormatted("pkginstutils", "preparing providers list (only in process %s)",
					CsUtils.currentProcessName());

			providerRegistry = new ProvidersCache(ctx);
			CsLogger.logVerbose("pkginstutils", "finished preparing providers list");
		}
	}

	/**
	 * True only for a preinstalled app that has not been updated; any failure looking it up gives
	 * false.
	 */
	public static boolean isSystemApp(String pkg) {
		CSAPackageInfoEx pkgInfoEx;
		try {
			pkgInfoEx = PackageManagerBase.get().getPackageInfo(pkg, false);
		} catch (Throwable e) {
			return false;
		}
		return (pkgInfoEx.system_flag && pkgInfoEx.updated_system_app_flag == false);
	}

	/**
	 * @param pkg
	 * @param add
	 *            add provider
	 */
	public final void updateProviders(String pkg, boolean add) {
		// Does nothing when no cache was built.
		if (providerRegistry != null) {
			if (add) {
				try {
					// The package's entries are removed before the installed version's providers
					// are added back.
					providerRegistry.remove(pkg);
					PackageInfo installedInfo = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PROVIDERS);
					if (installedInfo == null || installedInfo.providers == null || installedInfo.providers.length == 0) {
						CsLogger.logVerbose("pkginstutils", "new package has no providers");
					} else {
						for (ProviderInfo provider : installedInfo.providers) {
							providerRegistry.add(provider);
						}
					}
				} catch (PackageManager.NameNotFoundException e2) {
					// If the package is not installed, its entries stay removed.
					CsLogger.logVerboseFormatted("pkginstutils", "package not found : ", pkg, e2);
				}
			} else {
				providerRegistry.remove(pkg);
			}
		}
	}

	public final InstallCheckResult checkPackageBeforeInstall(Context context, String apkPath) {
		CsLogger.logVerboseFormatted("pkginstutils", "checkPackageBeforeInstall: %s", apkPath);

		if (apkPath.startsWith("file:///")) {
			apkPath = apkPath.substring(7);
			CsLogger.logVerbose("pkginstutils", "normalized to : " + apkPath);
		}

		InstallCheckResult retVal = InstallCheckResult.OK;
		PackageManager pm = context.getPackageManager();
		PackageInfo newPkgInfo = null;

		if (!new File(apkPath).canRead()) {
			Log.w("pkginstutils", "not found: " + apkPath);
			return InstallCheckResult.InvalidApk;
		}

		// we need package signatures and provider def's
		newPkgInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES | PackageManager.GET_PROVIDERS);
		if (newPkgInfo == null)
			return InstallCheckResult.InvalidApk;

		String newPkgName = newPkgInfo.packageName;

		PackageInfo installedPkgInfo = getInstalledInfo(pm, newPkgName);
		// Fresh install: with no installed copy to compare, OK is returned without the signature,
		// version, shared-uid, provider or policy checks.
		if (installedPkgInfo == null) {
			// fast shortcut
			return retVal;
		}

		if (newPkgInfo == null) {
			Log.w("pkginstutils", "null package info");
			return InstallCheckResult.InvalidApk;
		}

		String installedPackage = installedPkgInfo == null ? null : installedPkgInfo.packageName;
		String packageName = newPkgInfo.packageName;

		// First line of defense are the signatures, check that they match
		boolean samesigs = signaturesMatch(newPkgInfo, installedPkgInfo);
		// A side-loaded installed package passes this gate even when the signatures differ.
		if (samesigs || SideLoadManager.isSideLoaded(installedPackage)) {
			// if we are OK with signatures, check version code (downgrade)
			boolean upgrade = true;
			if (newPkgInfo != null && installedPkgInfo != null) {
				// E.g. new 5 against installed 7 is a downgrade; equal codes are allowed.
				if (newPkgInfo.versionCode < installedPkgInfo.versionCode) {
					logFormatted("version code of new package (%d) is lower then the installed one (%d)",
							newPkgInfo.versionCode, installedPkgInfo.versionCode);
					upgrade = false;
				}
			}
			// A downgrade fails only for a package that is neither side-loaded nor matching the
			// dorbeno prefix.
			if (!upgrade && !SideLoadManager.isSideLoaded(installedPackage)) {
				// Packages matching the dorbeno prefix stay OK on downgrade, leaving it to
				// uninstall/install.
				if (!CsUtils.matchesDorbenoPrefix(installedPackage)) {
					CsLogger.logVerbose("pkginstutils", "version code downgrade " + SideLoadManager.isSideLoaded(installedPackage));
					retVal = InstallCheckResult.VersionDowngrade;
				} else {
					CsLogger.logVerbose("pkginstutils", "version code downgrade - let uninstall/install mechanism handle it");
					// let it run through the uninstall/install mechanism
				}
			}

			// make sure new package is same as upgraded
			if (retVal == InstallCheckResult.OK) {
				// An empty installed name counts as a match.
				boolean sameName = TextUtils.isEmpty(installedPackage);
				sameName = sameName
						|| (newPkgInfo != null && newPkgInfo.packageName != null && newPkgInfo.packageName.equals(installedPackage));
				if (!sameName) {
					retVal = InstallCheckResult.PackageNameMismatch;
				}
			}

			// if we are OK with version code, check changed shared uid
			if (retVal == InstallCheckResult.OK) {
				logFormatted("new shareduid=" + newPkgInfo.sharedUserId + " -- old shareduid="
						+ (installedPkgInfo == null ? "none" : installedPkgInfo.sharedUserId));

				if (installedPkgInfo != null) {
					String newShared = newPkgInfo.sharedUserId;
					String currShared = installedPkgInfo.sharedUserId;
					// null against null is unchanged; null against "x", or "x" against "y", is
					// changed.
					boolean changedShared = (newShared == null) ? (currShared != null) : (!newShared.equals(currShared));
					if (changedShared) {
						if (!CsUtils.matchesDorbenoPrefix(installedPackage)) {
							retVal = InstallCheckResult.ChangedSharedUid;
						} else {
							CsLogger.logVerbose("pkginstutils", "shared uid changed - let uninstall/install mechanism handle it");
							// let it run through the uninstall/install mechanism
						}
					}
				}
			}

			// if we are OK with shared uid, check authority clashes
			if (retVal == InstallCheckResult.OK) {
				// Skipped without providerRegistry, which exists only in :netui or when forced.
				if (providerRegistry != null && providerRegistry.hasConflict(newPkgInfo, packageName)) {
					retVal = InstallCheckResult.ConflictAuthority;
				}
			}
		} else {
			// if not same signature, abort installation
			retVal = InstallCheckResult.BadSignature;
		}

		// The policy check runs only after every earlier check passed.
		if (retVal == InstallCheckResult.OK) {
			PolicyClient policyClient = PolicyClient.getInstance();
			AppPolicy pkgPolicy = policyClient.getAppPolicy(packageName);

			// A missing policy is only logged, and the result stays OK.
			if (pkgPolicy == null) {
				String pkgPolicyErrorStr = String.format("appPolicy for [%s] is null", packageName);
				CsLogger.logDebug("pkginstutils", pkgPolicyErrorStr);
			} else {
				// Only enterprise-sourced policies enforce versioncode_target, and failing it
				// returns InvalidApk.
				if (pkgPolicy.source.equals("enterprise")) {
					boolean isVersionOK = CsUtils.isVersionAtLeast(context, apkPath, pkgPolicy.versioncode_target);
					if (isVersionOK == false) {
						String pkgPolicyErrorStr = String.format("APK versionCode for [%s] is smaller than policy min versionCode",
								packageName);
						CsLogger.logDebug("pkginstutils", pkgPolicyErrorStr);
						return InstallCheckResult.InvalidApk;
					}
				}
			}
		}

		return retVal;
	}

	//
	// Methods related to TransactionTooLargeException
	//

	public static synchronized int checkTransactionSize(Context context) {
		// -1 is returned when anything below throws.
		int packageTxnSize = -1;
		int totalTxnSize = -1;
		String pkg = null;
		int apkSize = 0;
		int pkgSize = 0;
		try {
			// 128 is PackageManager.GET_META_DATA. Without GET_DISABLED_COMPONENTS, disabled
			// providers are left out.
			List<ProviderInfo> candidates = getAllProviders(context.getPackageManager(), 128);
			packageTxnSize = parcelArraySize(candidates.toArray(new Parcelable[0]));

			// apkSize and pkgSize stay 0, so the estimate equals the provider array's parcel size.
			totalTxnSize = packageTxnSize + apkSize + pkgSize;

			CsLogger.logDebug("pkginstutils", "checkTransactionSize transaction size=%s pkg=%s apksize=%d pkgsize=%d est=%d",
					packageTxnSize, pkg, apkSize, pkgSize, totalTxnSize);

		} catch (Throwable e) {
			CsLogger.logDebug("pkginstutils", "failed checkTransactionSize", e);
			totalTxnSize = -1;
		}
		// On failure this is -1, which isTransactionTooLarge treats as fitting, since -1 is never
		// above a positive max.
		return totalTxnSize;
	}

	public static int getPackageTransactionSize(Context context, String pkg) {
		try {
			// Size of the installed package's info with meta-data and providers; any failure,
			// including a missing package, gives -1.
			return parcelSize(context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA
					| PackageManager.GET_PROVIDERS));
		} catch (Throwable e) {
			// any failure gives -1
		}
		return -1;
	}

	/**
	 * writeValue writes a type tag and then the object from position 0, so the end position is the
	 * byte size. The parcel is recycled even if writing throws.
	 */
	private static int parcelSize(Parcelable reply) {
		Parcel p = Parcel.obtain();
		try {
			p.setDataPosition(0);
			p.writeValue(reply);
			return p.dataPosition();
		} finally {
			p.recycle();
		}
	}

	/**
	 * Same measurement as parcelSize, for an array of parcelables.
	 */
	private static int parcelArraySize(Parcelable[] reply) {
		Parcel p = Parcel.obtain();
		try {
			p.setDataPosition(0);
			p.writeValue(reply);
			return p.dataPosition();
		} finally {
			p.recycle();
		}
	}

	//
	// Private Methods
	//

	private static boolean signaturesMatch(PackageInfo newPkgInfo, PackageInfo installedPkgInfo) {
		// Below API 14 any signatures are accepted.
		if (Build.VERSION.SDK_INT < 14) {
			// no check before API 14
			return true;
		}

		// An unsigned archive never matches.
		if (newPkgInfo.signatures == null || newPkgInfo.signatures.length == 0) {
			CsLogger.logVerbose("pkginstutils", "no signature for " + newPkgInfo.packageName);
			return false;
		}

		// need one match, not all
		if (installedPkgInfo != null) {
			for (Signature snew : newPkgInfo.signatures) {
				logFormatted("signature = " + installedPkgInfo.signatures);
				for (Signature sinst : installedPkgInfo.signatures) {
					if (snew.equals(sinst))
						return true;
				}
			}
			return false;
		}

		return true;
	}

	/**
	 * Null when the package is not installed, which checkPackageBeforeInstall treats as a fresh
	 * install.
	 */
	private static PackageInfo getInstalledInfo(PackageManager pm, String pkg) {
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}
		return info;
	}

	private static void logFormatted(String fmt, Object... args) {
		// Formats only when args are given, so a message with a literal '%' and no args is logged
		// as it stands.
		String msg = args.length > 0 ? String.format(fmt, args) : fmt;
		Log.d("pkginstutils", msg);
	}

	//
	// General Helpers
	//

	public static PackageInfo getArchiveInfo(Context context, String pkg) {
		PackageManager pm = context.getPackageManager();
		// pkg is read as an archive file path, not a package name.
		return pm.getPackageArchiveInfo(pkg, PackageManager.GET_PROVIDERS | PackageManager.GET_SIGNATURES);
	}

	public static List<ProviderInfo> getAllProviders(PackageManager pm, int additionalFlags) {
		List<ProviderInfo> packages = new ArrayList<ProviderInfo>();

		// Flags 0 only list the package names; each package is queried again below with the
		// provider flag.
		List<PackageInfo> allInstalledPkgs = pm.getInstalledPackages(0);

		for (PackageInfo pkg : allInstalledPkgs) {
			try {
				// A package removed between listing and this query throws NameNotFoundException
				// and is skipped.
				PackageInfo pinfo = pm.getPackageInfo(pkg.packageName, PackageManager.GET_PROVIDERS | additionalFlags);
				if (pinfo != null && pinfo.providers != null) {
					for (ProviderInfo prov : pinfo.providers) {
						if (prov.authority != null && prov.name != null) {
							// Providers lacking an authority or name are dropped. Disabled ones
							// are kept only when additionalFlags include 0x200,
							// PackageManager.GET_DISABLED_COMPONENTS.
							if (prov.isEnabled() || ((additionalFlags & 0x200) != 0)) {
								packages.add(prov);
							}
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// ignore
			}
		}

		return packages;
	}

	public static boolean isTransactionTooLarge(Context context) {
		int maxTxnSize = TransactionSizeChecker.getMaxTransactionSize();
		int txnSize = checkTransactionSize(context);

		CsLogger.logDebug("pkginstutils", "limitInstallOnTransactionTooLarge size=%d max=%d)", txnSize, maxTxnSize);

		// Not too large when no max is known (0 or less) or the size fits. E.g. max 1000 with size
		// 1200 gives true, and size -1 gives false.
		if (maxTxnSize <= 0 || txnSize <= maxTxnSize) {
			return false;
		}

		CsLogger.logWarnFormatted("pkginstutils", "limitInstallOnTransactionTooLarge size=%d too large (more than %d)", txnSize,
				maxTxnSize);
		return true;
	}
}
