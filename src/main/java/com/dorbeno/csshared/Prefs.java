/*
 * Gives static, typed access to one shared preference store that initPrefs must set up first;
 * until then every getter and setter hits a null prefs field and throws NullPointerException.
 * initPrefs uses ProviderPrefs unless local storage is requested. If building ProviderPrefs
 * throws, it falls back to a private SharedPreferences file named "prefs". Each accessor maps to
 * one fixed key and supplies its own default when that key is absent.
 */
package com.dorbeno.csshared;

import android.content.Context;

import com.dorbeno.util.CsLogger;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.ProviderPrefs;
import com.dorbeno.util.SharedPrefsWrapper;

public final class Prefs {

    /**
     * Set only by initPrefs; calling initPrefs again replaces the store behind every accessor.
     */
    static com.dorbeno.util.Prefs prefs;

    /**
     * Holds the local argument of the last initPrefs call, so it stays false when a requested
     * provider store failed and the local fallback was used.
     */
    private static boolean localPrefs = false;

    public static com.dorbeno.util.Prefs initPrefs(Context ctx, boolean local) {
		CsLogger.logDebug("Prefs", "initPrefs");

	    com.dorbeno.util.Prefs result = null;

        localPrefs = local;
		boolean useLocal = local;

		// The stub check only logs here; it does not change which store is chosen.
		if (DebugPrefs.isStubEnabled()) {
			CsLogger.logDebug("Prefs", "using debug prefs");
		}

        if (!useLocal)
        {
            try
            {
                result = new ProviderPrefs(ctx);
                CsLogger.logDebug("Prefs", "using sandbox prefs");
				CsLogger.logDebug("Prefs", "current prefs loaded");
            } catch (Exception e)
            {
                CsLogger.logErrorWithThrowable("Prefs", "failed getting sandbox prefs", e);
				// Any exception from ProviderPrefs, not only a missing provider, switches to the
				// local store.
				useLocal = true;
            }
        }


		if (useLocal) {
			// use local
			result = new SharedPrefsWrapper(ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE));
			CsLogger.logDebug("Prefs", "no sandbox. using local prefs");
			CsLogger.logDebug("Prefs", "current local prefs loaded");
		}

		prefs = result;

        return result;
    }

    public static boolean isLocalPrefs() {
        return localPrefs;
    }

    public static String getUsername() {
        return prefs.getString("username", null);
    }

    public static void setUserPasscode(String passcode) {
        prefs.putString("user_passcode", passcode);
    }

    public static String getUserPasscode() {
        return prefs.getString("user_passcode", null);
    }

    public static void setSpaceId(String spaceId) {
        prefs.putString("space", spaceId);
		CsLogger.logDebug("Prefs", "saveSpaceId(%s)", spaceId);
    }

    public static String getSpaceId() {
        return prefs.getString("space", null);
    }

	public static void setSpaceKey(String key) {
        // The space key is stored under "password", so getPassword returns what this wrote; the
        // log masks the value.
        prefs.putString("password", key);
		CsLogger.logDebug("Prefs", "saveSpaceKey(%s)", "***");
    }

    public static String getPassword() {
        return prefs.getString("password", null);
    }

	public static void setProvisioning(boolean value) {
        prefs.putBoolean("is_provisioning", value);
	}

	public static boolean isProvisioning() {
        // Defaults to true, so a store that never recorded the flag counts as still provisioning.
        return prefs.getBoolean("is_provisioning", true);
	}

    public static void clearInLauncher() {
        // Only clears the flag; nothing in this class sets it to true.
        prefs.putBoolean("in_launcher", false);
    }

    public static boolean isInLauncher() {
        return prefs.getBoolean("in_launcher", false);
    }

    public static String getAccount() {
        return prefs.getString("acc", null);
    }

    public static boolean setAccount(String account) {
        prefs.putString("acc", account);
        // Always returns true, whatever happened to the write.
        return true;
    }

    public static boolean isGrandmaRootDetection(boolean b) {
        // b is only the default, used when the key is absent.
        return prefs.getBoolean("is_grandma_root_detection", b);
    }

    public static boolean isGrandmaRootDetectionDefault() {
        return isGrandmaRootDetection(false);
    }

    public static void setUpgradedPackages(String packages) {
        prefs.putString("upgraded_packages", packages);
    }

    public static int getBackupRestoreRetryCount() {
        return prefs.getInt("backup_restore_retry_count",0);
    }

    public static void setBackupRestoreRetryCount(int count) {
        prefs.putInt("backup_restore_retry_count", count);
    }


    public static Long getLastUpdate() {
        return prefs.getLong("lastupdate", 0L);
    }

    public static boolean hasLastUpdate() {
        // A missing key and a stored 0 both count as no update.
        return prefs.getLong("lastupdate", 0L)>0;
    }

    public static Long getLastUpdateOrNone() {
        // -1 marks a missing key, letting callers tell it apart from a stored 0.
        return prefs.getLong("lastupdate", -1L);
    }

    public static void setLastUpdate(long date) {
        prefs.putLong("lastupdate", date);
    }

    public static void setDevicePasscodeSetDate(long date) {
        prefs.putLong("device_passcode_set_date", date);
    }

    public static boolean isConfigurationNever() {
        return prefs.getBoolean("configuration_never", false);
    }

    public static void setConfigurationNever(boolean value) {
        prefs.putBoolean("configuration_never", value);
    }

    public static String getWifiConfigHash() {
        return prefs.getString("wifi_config_hash", null);
    }

    public static void setWifiConfigHash(String hash) {
        prefs.putString("wifi_config_hash", hash);
    }

    public static String getLastVpnConfVersion() {
        return prefs.getString("last_vpn_conf_version", null);
    }

    public static void setLastVpnConfVersion(String version) {
        prefs.putString("last_vpn_conf_version", version);
    }

    public static String getConfigHash() {
        return prefs.getString("config_hash", null);
    }

    public static void setConfigHash(String hash) {
        prefs.putString("config_hash", hash);
    }
    
    public static Long getLockTimeout() {
        return prefs.getLong("lock_timeout", 0L);
    }

    public static void setLockTimeout(Long date) {
        // Unboxing means a null argument throws NullPointerException before anything is written.
        prefs.putLong("lock_timeout", date.longValue());
    }

    public static boolean isReplaceDevicePasscode() {
        return prefs.getBoolean("replace_device_passcode", false);
    }

    public static void clearReplaceDevicePasscode() {
        prefs.putBoolean("replace_device_passcode", false);
    }

    public static boolean isWorkspaceWiped() {
        return prefs.getBoolean("is_workspace_wiped", false);
    }

    public static void clearWorkspaceWiped() {
        prefs.putBoolean("is_workspace_wiped", false);
    }

    public static com.dorbeno.util.Prefs getPrefs() {
        return prefs;
    }

}
