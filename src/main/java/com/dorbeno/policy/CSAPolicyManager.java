/*
 * Holds the device policy in one shared manager, keeps it on disk through an encrypting stream,
 * and answers compliance questions about it. A policy enters through applyPolicyText or
 * applyPolicy. Both end in setPolicyServices, which merges in the current app rules, optionally
 * saves the policy, pushes it to device admin and Wi-Fi, and broadcasts its properties.
 * buildPolicyRequirements checks device settings against the policy, and onRecheckPolicy,
 * triggered by a recheck message, turns failures into lock, wipe or block messages.
 * resolvePolicyActions turns app rules into sorted install and remove steps.
 */
package com.dorbeno.policy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import dorbeno.api.net.Relogin;
import dorbeno.api.policy.PolicyViolationNet;
import dorbeno.api.policy.RecheckPolicy;
import dorbeno.api.sandbox.SandboxAdminLock;
import dorbeno.api.sandbox.SandboxBlock;
import dorbeno.api.sandbox.WipeSandbox;
import dorbeno.api.ui.PolicyReceivedMessage;
import dorbeno.api.ui.WipeManagement;

import com.dorbeno.api.AppListAction;
import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.PolicyProperties;
import com.dorbeno.api.SecurityCheck;
import com.dorbeno.api.ViolationAction;
import com.dorbeno.api.WipeCommand;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.ipc.RebindingConnection;
import com.dorbeno.json.JacksonJsonWrapper;
import com.dorbeno.logserver.LogServer;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.install.PkgResourceIds;
import com.dorbeno.util.CipherStreams;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.DeviceInfo;
import com.dorbeno.util.EncryptionStatus;
import com.dorbeno.util.MgmtUtils;
import com.dorbeno.util.StorageEncryptionQuery;
import com.dorbeno.util.WifiConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class provides all policy-related queries to other components. It also manages the policy file
 * and applies all the policy verification algorithms.
 */
public class CSAPolicyManager 
{
	/**
	 * Shared instance used by the binder methods; it is set by the provider's onCreate or by the
	 * service's first bind.
	 */
	static CSAPolicyManager instance;

	public static boolean isDeviceAdminRequired()
	{
		return false;
	}
	
	public static String ACTION_NEW_POLICY_NAME = "dorbeno.action.NEW_POLICY";
	public static String POLICY_PROPERTIES_KEY = "policy.properties";
	public static String POLICY_SETTINGS_KEY = "policy.settings";

	/**
	 * Private preferences named policy-prefs; they hold the lastupdate refresh time in
	 * milliseconds.
	 */
	SharedPreferences prefs;
	RebindingConnection logService;
	private WifiConfigurationManager configStore;
    RebindingConnection netService;

    Context context;
	private static Boolean artEnabledCache = null;
	/**
	 * Null until a policy is loaded or applied; getCurrentPolicy throws while it is null.
	 */
	DevicePolicy policy;
	static boolean defaultFlag = false;
	
	public static boolean isMarshmallowOrLater()
	{
		DeviceInfo.refresh();
		if (Build.VERSION.SDK_INT > 22) //Because 22 is Build.VERSION_CODES.LOLLIPOP_MR1
			return true;
		else
			return false;
	}
	
	/**
	 * Passes unless some account of this type has a name that differs from the stored user_email
	 * pref. The pref lookup defaults to the account's own name, so with no stored email every
	 * account matches. With no accounts the result is true.
	 */
	private boolean isTouchdownCompliant()
	{
		boolean isCompliant = true;
		Account [] accounts = accountManager.getAccountsByType("dorbeno.com.nitrodesk.account");
		for (int i = 0 ;i < accounts.length ; i++)
		{
			Account tdAccount = accounts[i];
			String tdUser = tdAccount.name;
			String emailId = Prefs.getPrefs().getString("user_email", tdUser);
			if (tdUser.equals(emailId))
				isCompliant = true;
			else
			{
				CsLogger.logDebug("polman", "touchdown non compliant");
				isCompliant = false;
				break;
			}
		}
		return isCompliant;
		
	}
	
	public static boolean isArtRuntime() {
		// Computed once and cached in the static field; later calls return the cached value.
		if (artEnabledCache == null) {
			if (Build.VERSION.SDK_INT >= 19) {
				try {
					// Reflection reads the runtime library name, and libart.so or libartd.so means
					// ART. Any failure, or an API level below 19, caches false.
					final Class<?> runtimeClass = Class.forName("dalvik.system.VMRuntime");
					final Method getRuntimeMethod = runtimeClass.getMethod("getRuntime");
					final Object vmRuntime = getRuntimeMethod.invoke(null);
					final Method vmLibraryMethod = runtimeClass.getMethod("vmLibrary");
					final String libraryName = (String) vmLibraryMethod.invoke(vmRuntime);
					artEnabledCache = libraryName.equals("libart.so") || libraryName.equals("libartd.so");
				} catch(Throwable t) {
					CsLogger.logErrorWithThrowable("polman", "failed querying runtime", t);
					artEnabledCache = false;
				}
			} else {
				artEnabledCache = false;
			}
		}
		return artEnabledCache;
	}
	private boolean isDeviceAdminCompliant()
	{
		// Device admin only matters when a full device passcode is required; otherwise this is
		// true even when admin is inactive.
		return DeviceAdminWrapper.getInstance().isAdminActive() || !isFullDevicePasscodeRequired();
	}
	private boolean isPasscodeCompliant()
	{
		return DeviceAdminWrapper.getInstance().isPasswordSufficient(getCurrentPolicy());
	}

	public final boolean isFullDevicePasscodeRequired() 
	{
		// Needs both the policy flag and API 11 or later, so the flag is ignored on older devices.
		// Throws when no policy is loaded.
		return getCurrentPolicy().properties.full_device_passcode && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
	}
    private boolean isSystemSettingEnabled(String settingName)
    { 
        return querySystemSetting(context, settingName);
    }

	public static boolean querySystemSetting(Context context, String settingName)
	{
		CsLogger.logDebug("polman", "querySystemSetting for: " + settingName);
	    boolean enabled;
		// Below API 17 the setting is read from Secure, otherwise from Global. Only the value 1
		// counts as enabled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		    enabled = querySecureSetting(context, settingName);
        else
            enabled = queryGlobalSetting(context, settingName);
	    return enabled;
	}

	private static boolean querySecureSetting(Context context, String settingName) {
		try {
		    return Settings.Secure.getInt(context.getContentResolver(), settingName) == 1;
		} catch (Settings.SettingNotFoundException e1) {
			// A setting missing from the table surfaces as an unchecked AndroidRuntimeException.
			// Callers of isUsbDebuggingEnabled and isAllowInstallUnknownSourcesEnabled can
			// therefore throw it.
			throw new AndroidRuntimeException(e1);
		}
	}

    @TargetApi(17)
    private static boolean queryGlobalSetting(Context context, String settingName) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), settingName) == 1;
        } catch (Settings.SettingNotFoundException e1) {
            throw new AndroidRuntimeException(e1);
        }
    }
	
	public final boolean doesPolicyStatusAllowLogin()
	{
		CsLogger.logDebug("polman", "doesPolicyStatusAllowLogin");
		// Login is allowed before any policy exists; the checks below call getCurrentPolicy, which
		// would throw.
		if (policy == null)
		{
			// No policy loaded yet
			return true;
		}
		boolean result = true;
		// The first four checks form one else-if chain, so only the first violation found is
		// logged. The passcode and API level checks run only when none of those four failed. USB
		// debugging fails only when the policy action is neither allow nor notify and adb is on.
		if (getCurrentPolicy().properties.device_encryption && !isDeviceEncrypted())
		{
			CsLogger.logDebug("polman", "doesPolicyStatusAllowLogin returns false, device_encryption policy violation");
			result = false;
		}
		else if (!getCurrentPolicy().properties.usb_debugging.equals(ViolationAction.allow.name()) && 
				 !getCurrentPolicy().properties.usb_debugging.equals(ViolationAction.notify.name()) &&
				 isUsbDebuggingEnabled())
		{
			CsLogger.logDebug("polman", "doesPolicyStatusAllowLogin returns false, usb_debugging policy violation");
			result = false;
		}
		else if (!getCurrentPolicy().properties.rooted_detection.equals(ViolationAction.allow.name()) &&
				 !getCurrentPolicy().properties.rooted_detection.equals(ViolationAction.notify.name()) &&
				 Prefs.isGrandmaRootDetectionDefault())
		{
			// Rooting is judged only by the stored detection default, and it also fails only for
			// actions other than allow and notify.
			CsLogger.logDebug("polman", "doesPolicyStatusAllowLogin returns false, rooted_detection policy violation");
			result = false;
		}
		else if ((isAllowInstallUnknownSourcesEnabled() == false) && (MdmProxy.getInstance().isAdminInstallMode() == false))
		{
			// Fails when installs from unknown sources are off, unless the MDM proxy reports admin
			// install mode.
			CsLogger.logDebug("polman", "doesPolicyStatusAllowLogin returns false, 'Allow install from unknown sources' policy violation");
			result = false;
		}
		else
		{
			// These two checks return directly, which skips the API level check below.
			if (isFullDevicePasscodeRequired())
			{
				
				if (!isDeviceAdminCompliant())
				{
					CsLogger.logDebug("polman", "sandbox is not set as device admin");
					return false;
				}
				if (!isPasscodeCompliant())
				{
					CsLogger.logDebug("polman", "full device passcode is not compliant with policy");
					return false;
				}
			}
			// On API 23 or later, login is refused even when every other check passed.
			if(isMarshmallowOrLater())
			{
				CsLogger.logDebug("polman", "doesPolicyStatusAllowLogin returns false, marshmallow");
				result = false;
			}
		}
		return result;
	}
	

	public final DevicePolicy.AppPolicy findAppRule(String packageName)
	{
		// Linear scan that returns the first rule for the package, or null. Throws when no policy
		// is loaded.
		for (DevicePolicy.AppPolicy ap: getCurrentPolicy().app_rules)
		{
			if (packageName.equals(ap.package_name))
				return ap;
		}
		return null;
	}

	public final boolean isPolicyExpired()
	{
		// The expiry time is the later stored refresh time plus the policy's day count in
		// milliseconds. For example, a refresh at T with 7 days gives T + 604,800,000.
		DebugPrefs.checkDebugExpiry();
		// 8.64E07 is the number of milliseconds in a day
		long expires = lastPolicyRefreshTime() + (long)(getCurrentPolicy().properties.policy_expiration_days * 8.64E07);
		
		boolean res;
		Date expiresDate = new Date(expires);
		Date nowDate = new Date (System.currentTimeMillis());
		CsLogger.logDebug("polman", "isPolicyExpired: valid until " + expiresDate + " now=" + nowDate);
		// After forcePolicyExpiry stores -1, expires is -1 plus the window. That lies in the past
		// for any window shorter than the time since the epoch, so this returns true.
		if (expires < System.currentTimeMillis())
		{
			CsLogger.logDebug("polman", "isPolicyExpired: return true");
			res = true;
		}
		else
		{
			CsLogger.logDebug("polman", "isPolicyExpired: return false");
			res = false;
		}
		return res;
	}

	private long lastPolicyRefreshTime()
	{
		// Takes the later of the shared prefs value and this class's own lastupdate, so a refresh
		// recorded in either store counts.
		long last = Math.max(Prefs.getLastUpdateOrNone(), prefs.getLong("lastupdate", -1));
		CsLogger.logDebug("polman", "lastPolicyRefresh: "+new Date(last));
		return last;
	}
	public final void markPolicyRefreshed()
	{
		CsLogger.logDebug("polman", "policyRefreshed");
		// commit writes synchronously, so an expiry check made right after sees the new time.
		prefs.edit().putLong("lastupdate", System.currentTimeMillis()).commit();
	}
	public final void forcePolicyExpiry()
	{
		CsLogger.logDebug("polman", "expirePolicyNow");
		final long pastTime = -1;
		// Both stores get -1 because lastPolicyRefreshTime takes the maximum of the two values.
		Prefs.setLastUpdate(pastTime);
		prefs.edit().putLong("lastupdate", pastTime).commit();
	}

	public final boolean applyPolicy(DevicePolicy toApply)
	{
		// Saves the policy to disk as well as applying it.
		return setPolicyServices(toApply, true);
	}
	/**
	 * Synchronized so two policies applied at once do not interleave their updates to the policy
	 * field and the file.
	 */
	private synchronized boolean setPolicyServices(DevicePolicy p, boolean save) 
	{

    	CsLogger.logDebug("polman", "setPolicyServices, save - " + save);
    	// This runs only when an existing named policy is replaced. A longer passcode with
    	// auto_enter, or numeric_only switching on, flags a passcode reset. For example, length 4
    	// to 6 with auto_enter flags it, while 6 to 4 does not.
    	if ((policy != null) && !TextUtils.isEmpty(getCurrentPolicy().policy_name) && (p != null))
    	{
        	if (((getCurrentPolicy().properties.passcode_length < p.properties.passcode_length) && p.properties.auto_enter) ||
        			(!getCurrentPolicy().properties.numeric_only && p.properties.numeric_only))
        	{
        		CsLogger.logVerbose("polman", "reset passcode is needed for the new policy");
        		Prefs.getPrefs().putBoolean("force_reset_passcode", true);
        	}
    	}
    	diagnosePolicy(p);
    	// Any policy not typed set_final_policy takes over the current app rules and type, or an
    	// empty rule list when none is loaded. So only a final policy replaces the app rules.
    	if (!"set_final_policy".equals(p.getType()))
    	{
    		if (policy != null)
    		{
	    		p.app_rules = policy.app_rules;
	    		p.setType(policy.getType());
    		}
    		else
    			p.app_rules = new DevicePolicy.AppPolicy[0];
    	}
		this.policy = p;

		// Settings without their own name inherit the top-level name, version number and version
		// date.
		if (this.policy.settings.policy_name == null) {
			this.policy.settings.policy_version_number = this.policy.policy_version_number;
			this.policy.settings.policy_name = this.policy.policy_name;
			this.policy.settings.policy_version_date = this.policy.policy_version_date;
		}

		// A missing usb_debugging action defaults to allow, so the later equals calls on it do not
		// meet null.
		if (getCurrentPolicy().properties.usb_debugging == null)
			getCurrentPolicy().properties.usb_debugging = ViolationAction.allow.name();

		PolicyReceivedMessage m = new PolicyReceivedMessage();
		m.success = true;

    	if ( save ) 
    	{
    		try 
    		{
                CsLogger.logDebug("polman", "savePolicy file=(%s)", policyFile);
	    		// Writes to a sibling file with a trailing ~ and renames it over the policy file
	    		// only when the PrintStream reports no error. A failed write therefore leaves the
	    		// previous file in place.
	    		File tmp = new File(policyFile.getAbsolutePath()+"~");
	    		OutputStream stream = CipherStreams.encryptStream(new FileOutputStream(tmp), cipherKey);
	    		final PrintStream ps = new PrintStream(stream);
	    		try {
	    			ps.print(JsonProvider.encode(getCurrentPolicy()));
	    		} finally {
	    			ps.close();
	    		}
	    		if (!ps.checkError()) 
	    			tmp.renameTo(policyFile);
				CsLogger.logVerbose("polman", "sending policy set succesfully");
	    		// Success is announced after the write attempt. An IOException from opening the
	    		// streams instead sends a failure message and returns false, which skips
	    		// enforcement and the broadcast.
	    		MsgHandler.send(context, m);	    		
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			if ( save )
    			{
    				m.success = false;
    				MsgHandler.send(context, new PolicyReceivedMessage());

    			}
    			return false;

    		}
    	}
    	if (Prefs.getPrefs() != null)
    	{
			// An active device admin gets the policy enforced; the enforcement is then cancelled
			// again when no full device passcode is required.
			if (DeviceAdminWrapper.getInstance().isAdminActive())
				DeviceAdminWrapper.getInstance().enforcePolicy(getCurrentPolicy());
			if (!isFullDevicePasscodeRequired() && DeviceAdminWrapper.getInstance().isAdminActive())
				DeviceAdminWrapper.getInstance().cancelEnforcedPolicy();
		}
    	
    	String properties = JsonProvider.encode(getCurrentPolicy().properties);
    	String settings = JsonProvider.encode(getCurrentPolicy().settings);
    	WifiConfigurationManager.getInstance().configureWifi(getCurrentPolicy().properties, false);

    	// Other components receive the properties and settings as JSON in this broadcast; only
    	// holders of the sandbox permission receive it.
    	Intent policyIntent = new Intent(ACTION_NEW_POLICY_NAME);
    	policyIntent.putExtra(POLICY_PROPERTIES_KEY, properties);
    	policyIntent.putExtra(POLICY_SETTINGS_KEY, settings);
    	context.sendBroadcast(policyIntent, "dorbeno.permission.SANDBOX");

    	return true;
    }
    
    private static void diagnosePolicy(DevicePolicy policy)
    {
    	try
    	{
    		// Reports a bug for each rule whose package starts with csapp. but whose source is
    		// nostore. Any exception here is logged and never stops the policy from being applied.
    		for (DevicePolicy.AppPolicy ap: policy.app_rules)
    		{
    			if ("nostore".equals(ap.source) && ap.package_name.startsWith("csapp."))
    			{
    				CsLogger.reportBug(new Exception(String.format("app rule for package %s has the source \"nostore\".\nAppRule is:\n%s",
    						ap.package_name, ap.toString())));
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		CsLogger.logErrorWithThrowable("polman", "failed diagnosing policy", e);
    	}
    }
    
	/**
	 * Order matters: context, prefs, the package checker and policyFile are set before
	 * loadPolicyFile runs, and the recheck handler is registered only after loading. Any exception
	 * is rethrown as an unchecked RuntimeException.
	 */
	CSAPolicyManager(Context context) {
        CsLogger.logDebug("polman", "CSAPackageManager ctx");
		JacksonJsonWrapper.ensureLoaded();
		MgmtUtils.initMgmtPackageName(context);
		DeviceAdminWrapper.setContext(context);
        WifiConfigurationManager.init(context);
        Prefs.initPrefs(context, false);
        try {
        	this.context = context;
        	PackageManagerBase.init(context);
            prefs = context.getSharedPreferences("policy-prefs", Context.MODE_PRIVATE);
            packageChecker = PackageManagerBase.get();
            logService = LogServer.createConnection(context);
            netService = RebindingConnection.create(context, "dorbeno.action.NET2");
            WifiConfigurationManager.init(context);
            configStore = WifiConfigurationManager.getInstance();
            // The policy is stored in the app-private file named conf.
            policyFile = this.context.getFileStreamPath("conf");
    		CsLogger.logDebug("polman", "policy file - "+policyFile);
            loadPolicyFile();
    		CsLogger.logDebug("polman", "finish load policy");
    		ipcRouter = new MsgRouter(this.context);
    		ipcRouter.register(RecheckPolicy.class, new CSAPolicyManager$1(this));
    		
    		accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
	}

	/**
	 * Re-evaluates policy compliance, takes the configured action on each violation and reports the result.
	 */
	void onRecheckPolicy() {
		CsLogger.logDebug("polman", "onRecheckPolicy");
		final PolicyRequirements requirements = buildPolicyRequirements();
		CsLogger.logDebug("polman", "PolicyRequirements="+requirements);
		// Without a policy there is nothing to check, and no message is sent.
		if (requirements != null)
		{
			// Each failing check overwrites this, so the message carries the action from the last
			// violation handled. USB debugging and rooting use the policy's configured action,
			// while the other checks always block.
			String action = null;
			if (requirements.getSetting(SecurityCheck.usb_debugging) == false)
				action = takeActionOnViolation(SecurityCheck.usb_debugging.name(), getCurrentPolicy().properties.usb_debugging);
			if (requirements.getSetting(SecurityCheck.rooted_detection) == false)
				action = takeActionOnViolation(SecurityCheck.rooted_detection.name(), getCurrentPolicy().properties.rooted_detection);
			if (requirements.getSetting(SecurityCheck.device_encryption) == false)
				action = takeActionOnViolation(SecurityCheck.device_encryption.name(), ViolationAction.block.name());
			
			if (requirements.getSetting(SecurityCheck.allow_unknown_market_install) == false && MdmProxy.getInstance().isAdminInstallMode() == false)
				action = takeActionOnViolation(SecurityCheck.allow_unknown_market_install.name(), ViolationAction.block.name());
			if (requirements.getSetting(SecurityCheck.art_enabled) == false)
				action = takeActionOnViolation(SecurityCheck.art_enabled.name(), ViolationAction.block.name());
			// Admin state and passcode are checked live here rather than read from requirements,
			// and only when a full device passcode is required.
			if (isFullDevicePasscodeRequired())
			{
				if (!DeviceAdminWrapper.getInstance().isAdminActive())
					action = takeActionOnViolation(SecurityCheck.device_admin.name(), ViolationAction.block.name());
				if (!DeviceAdminWrapper.getInstance().isPasswordSufficient(getCurrentPolicy()))
					action = takeActionOnViolation(SecurityCheck.full_device_passcode.name(), ViolationAction.block.name());
			}
			if (requirements.getSetting(SecurityCheck.td_non_policy_config) == false)
			{
				// A configuration mismatch records a flag and starts the wipe command on the named
				// sandbox service, instead of going through takeActionOnViolation.
				Prefs.getPrefs().putBoolean("td_violation", true);
				Intent broadcastIntent = new Intent(WipeCommand.WIPE_ACTION);
				broadcastIntent.setComponent(new ComponentName("com.dorbeno.sandbox", "com.dorbeno.mdm.td.TDCmdService"));
				context.startService(broadcastIntent);
				CsLogger.logDebug("polman", "sending touchdown wipe command");
			}
			CsLogger.logVerbose("polman", "sending policy violation message");
			// The report goes out even when every check passed; in that case action is null.
			MsgHandler.send(context, new PolicyViolationNet(JsonProvider.encode(requirements), action));
		}
	}

	private MsgRouter ipcRouter;
	private AccountManager accountManager;
	
	private static final EncryptionStatus getEncryptionState(Context context)
	{
		// Status comes from the device policy manager. isDeviceEncrypted treats only ENABLED as
		// encrypted, so every other state counts as not encrypted.
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);	
		return StorageEncryptionQuery.getEncryptionStatus(dpm);
	}

	public final boolean isDeviceEncrypted() {
		return getEncryptionState(context) == EncryptionStatus.ENABLED;
	}

	private PackageManagerBase packageChecker;
	
	/**
	 * Load policy from disk.
	 */
	public final void loadPolicyFile()    
    {
    	// A missing file only logs and lists the package files; the current policy stays as it
    	// was.
    	if ( policyFile.exists() )
    	{
            CsLogger.logDebug("polman", "loadPolicy file=(%s)", policyFile);
        	InputStream stream = null;
            try 
            {
				stream = new FileInputStream(policyFile);
				stream = CipherStreams.decryptStream(stream, cipherKey);
				String policyJson = CsUtils.readStreamText(stream);
				// Loaded text is applied without saving, so the file is not rewritten on every
				// load.
				applyPolicyText(policyJson, false);
			}
            catch ( Throwable e ) 
            {
				// Any failure, including decryption or parse errors, asks the user to log in again
				// and reports the bug. The stream is closed either way.
				MsgHandler.send(context, new Relogin());
				CsLogger.reportBug(e);
            }
            finally{ if ( stream != null ) try { stream.close(); } catch(IOException e) { } }
    	}
    	else
    	{
    		CsLogger.logDebug("polman", "policy file does not exist, file - "+policyFile);
            CsUtils.logPackageFiles();
    	}
    }

	private File policyFile;
	private byte[] cipherKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	public final boolean applyPolicyText(String policyJson, boolean toFile) {
		// toFile decides whether setPolicyServices saves the policy; deserialization errors
		// propagate to the caller.
		DevicePolicy p = (DevicePolicy) JsonProvider.deserialize(policyJson, DevicePolicy.class);
		return setPolicyServices(p, toFile);
	}
	
	public final boolean resolvePolicyActions(String packageName, ArrayList<CSAPolicyManager$PackageAction> actions_out)
	{
		boolean ret = true;
		final HashSet<CSAPolicyManager$PackageAction> actions = new HashSet<CSAPolicyManager$PackageAction>();
		CsLogger.logDebug("polman", "verifyPolicy start");
		// With no policy, returns true and leaves actions_out untouched.
		if ( policy == null )
			return ret;
		
		DevicePolicy.AppPolicy[] relevantAppRules;
		if ( TextUtils.isEmpty(packageName) )
		{
			CsLogger.logVerbose("polman", "checking for entire policy");
			relevantAppRules = getCurrentPolicy().app_rules;
		} else 
		{
			// Single-slot array that the loop keeps overwriting, so the last rule with the package
			// name wins. When nothing matches, the method returns false.
			relevantAppRules = new DevicePolicy.AppPolicy[1];
			
			for (DevicePolicy.AppPolicy ap: getCurrentPolicy().app_rules)
				if (ap.package_name.equals(packageName))
					relevantAppRules[0] = ap;

			if (relevantAppRules[0] == null)
			{
				CsLogger.logVerbose("polman", "the requested package name is not in the policy, aborting");
				return false;
			}
			else
			{
				CsLogger.logVerbose("polman", "checking for package "+packageName);
			}
		}
					
		
		for (DevicePolicy.AppPolicy ap: relevantAppRules)
    	{
    		// Rules without a command produce no action; an unknown command string makes valueOf
    		// throw.
    		if (ap.command == null)
    			continue;
    		AppListAction cmd = AppListAction.valueOf(ap.command);
    		String packageId = ap.package_name;
    		boolean mandatory = ap.mandatory;
    		String prefixedId = CsUtils.addDorbenoPrefix(packageId);	
    		// required and mandatory both come from the rule's mandatory flag.
    		boolean required = ap.mandatory;
    		switch (cmd)
    		{
    		case add:
    			// For add, packages that are missing or only in the sandbox are installed under
    			// the plain id. Packages outside the sandbox or with an app loader mismatch are
    			// installed under the prefixed id. Any other status needs nothing.
    			switch (packageChecker.getStatus(packageId))
    			{
    			case NotInstalled:     actions.add(packageAction(packageId, required, mandatory)); break;
    			case NotInSandbox:     actions.add(packageAction(prefixedId, required, mandatory)); break;
    			case OnlyInSandbox:    actions.add(packageAction(packageId, required, mandatory)); break;
    			case AppLoaderMismatch: actions.add(packageAction(prefixedId, required, mandatory)); break;
    			}
    			break;
    			
    		case external:
    		{
    			switch ( packageChecker.getStatus(packageId) )
    			{
    			// External apps only need installing when absent, and that install never counts as
    			// required.
    			case NotInstalled: actions.add(packageAction(packageId, false, mandatory)); break;
    			default:
    			}
    		} break;
    			
    		case optional:
    			switch ( packageChecker.getStatus(packageId) )
    			{
    			case NotInSandbox:     actions.add(packageAction(prefixedId, required, mandatory)); break;
    			// An optional app found only in the sandbox gets a non-required Remove of its
    			// prefixed id.
    			case OnlyInSandbox:    actions.add(new CSAPolicyManager$PackageAction(prefixedId, PolicyAction.Remove, false)); break;  
    	        case AppLoaderMismatch: actions.add(packageAction(prefixedId, required, mandatory)); break;	
    			}
    		}
    	}
					
		// The result is true only when no collected action is required. For example, a mandatory
		// add rule for a missing package gives one required Install, so the result is false.
		boolean hasRequiredActions = false;
		for (CSAPolicyManager$PackageAction currentAction : actions)
		{
			if (currentAction.required)
			{
				hasRequiredActions = true;
				break;
			}
		}
		if (actions_out != null)
		{
			actions_out.addAll(actions);
			// Sorted with required actions first, then by action and then by package name.
			Collections.sort(actions_out, new CSAPolicyManager$2(this));
		}
		CsLogger.logVerbose("polman", "resolved actions: " + " " + actions_out + "required = "+ !hasRequiredActions);
		ret =  !hasRequiredActions;
		return ret;
	}
	public final String checkSettingsCompliance()
	{
		String error = "";
		PolicyProperties pp = getCurrentPolicy().properties;
		Context ctx = context;
		ContentResolver ctxRes = ctx.getContentResolver();
		// Only adb is checked. Any usb_debugging action other than allow, combined with adb
		// switched on, adds a localized message.
		if (!pp.usb_debugging.equals(ViolationAction.allow.name()))
			if (Settings.Secure.getInt(ctxRes, Settings.Global.ADB_ENABLED, 0) != 0)
			{
				error += ctx.getString(PkgResourceIds.tertiaryResId);
				
			}
		
		// Returns null, not an empty string, when everything complies.
		if (error.equals(""))
			error = null;
		else
			CsLogger.logDebug("polman", "verifySettings returns " + error);
		
		return error;
	}
	
	/**
	 * Maps package names, possibly prefixed, to the URI strings attached to install actions.
	 */
	private HashMap <String,String> packageUris = new HashMap<String, String>();
	private CSAPolicyManager$PackageAction packageAction(String packageName,boolean required, boolean mandatory)
	{
		String uriString = packageUris.get(packageName);
		Uri uri = null;
		if (uriString != null)
		{
			try
			{
				// An unparsable URI is logged, and the action is built with a null URI.
				uri = Uri.parse(uriString);
			}
			catch (Exception e)
			{
				CsLogger.logDebug("polman", "invalid uri %s for package %s ignored", null, packageName);
			}
		}
		// Always builds an Install action; removals are built directly by the caller.
		return new CSAPolicyManager$PackageAction(packageName, PolicyAction.Install, required, uri, mandatory);
	}

	private ArrayList <CSAPolicyManager$PackageAction> pendingActions = new ArrayList<CSAPolicyManager$PackageAction>();

	public final DevicePolicy getCurrentPolicy() {
		// Throws instead of returning null, so callers must make sure a policy is loaded first.
		if (policy == null)
    	{
    		throw new RuntimeException("CSAPolicyManager is not yet initialized");
    	}
		return policy;
	}

	public final boolean hasAppRule(String packageName) {
		return findAppRule(packageName) != null;
	}
	public final boolean isUsbDebuggingEnabled() {
        CsLogger.logDebug("polman", "isSystemUSBDebuggingEnabled");
        return isSystemSettingEnabled(Settings.Global.ADB_ENABLED);
	}
	final boolean isAllowInstallUnknownSourcesEnabled() {
		
    	CsLogger.logDebug("polman", "isAllowInstallUnknownSourcesEnabled");
		return isSystemSettingEnabled(Settings.Global.INSTALL_NON_MARKET_APPS);
	}
	final PolicyRequirements buildPolicyRequirements()
	{
		if (policy == null)
		{
			CsLogger.logErrorPlain("polman", "requested verification of policy compliance before got policy");
			return null;
		}
		PolicyRequirements requirements = new PolicyRequirements();
		// Each setSetting records whether the check passes, plus the observed value as text. USB
		// passes when debugging is off or the policy action is allow; notify does not count as
		// allowed here.
		boolean tempAllowUsb = 
        		(getCurrentPolicy().properties.usb_debugging != null && 
        		getCurrentPolicy().properties.usb_debugging.equals(ViolationAction.allow.name()));
        requirements.setSetting(SecurityCheck.usb_debugging, !isUsbDebuggingEnabled() || tempAllowUsb, Boolean.toString(isUsbDebuggingEnabled()));
        requirements.encryptionState = getEncryptionState(context);
        // Encryption passes when the device is encrypted or the policy does not require it.
        requirements.setSetting(SecurityCheck.device_encryption, isDeviceEncrypted() || !getCurrentPolicy().properties.device_encryption, Boolean.toString(isDeviceEncrypted()));
        // Rooting passes when the stored detection default is off or the policy allows it.
        boolean tempAllowRooted = (!Prefs.isGrandmaRootDetectionDefault() || 
				getCurrentPolicy().properties.rooted_detection.equals(ViolationAction.allow.name()));
		requirements.setSetting(SecurityCheck.rooted_detection, tempAllowRooted, String.valueOf(Prefs.isGrandmaRootDetectionDefault()));
		// Unknown sources passes when installs from them are enabled or admin install mode is on.
		// Process debugging always passes.
		boolean tempAllowUnknownSource = isAllowInstallUnknownSourcesEnabled() || MdmProxy.getInstance().isAdminInstallMode();
		requirements.setSetting(SecurityCheck.allow_unknown_market_install, tempAllowUnknownSource, String.valueOf(isAllowInstallUnknownSourcesEnabled()));
		requirements.setSetting(SecurityCheck.allow_process_debugging, true, "true");
		// The configuration check is added only once a configuration was received or applied.
		final boolean touchdownWasConfigured = Prefs.getPrefs().getString("last_td_conf_received", null) != null || Prefs.getPrefs().getString("last_td_conf_applied", null) != null;
		if (touchdownWasConfigured)
			requirements.setSetting(SecurityCheck.td_non_policy_config, isTouchdownCompliant(), Boolean.toString(isTouchdownCompliant()));
		if (isFullDevicePasscodeRequired())
		{
			requirements.setSetting(SecurityCheck.device_admin, isDeviceAdminCompliant(), Boolean.toString(isPasscodeCompliant()));
			if (isDeviceAdminCompliant())
				requirements.setSetting(SecurityCheck.full_device_passcode, isPasscodeCompliant(), Boolean.toString(isPasscodeCompliant()));
			else
				requirements.setSetting(SecurityCheck.full_device_passcode, true, "true"); // If admin is not active then do not check passcode
		}
		// Fails on API 23 and above.
		requirements.setSetting(SecurityCheck.marshmallow, !isMarshmallowOrLater(), Boolean.toString(isMarshmallowOrLater() ? false: true));
		return requirements;
		
	}
	/**
	 * Returns the action actually taken, or null when nothing is done: during provisioning, for
	 * allow, or for wipe once the workspace is already wiped. Names that match no branch, such as
	 * notify, are returned unchanged without sending anything.
	 */
	private String takeActionOnViolation(String violationName, String actionName)
	{
		CsLogger.logDebug("polman", "takeActionOnPolicyViolation: policy=" + violationName + ", action=" + actionName);
		String actualAction = actionName;
		if (Prefs.isProvisioning())
		{
			actualAction = null;
		}
		else if (actionName.equals(ViolationAction.allow.name()))
		{
			actualAction = null; 
		}
		else if (actionName.equals(ViolationAction.lock.name()))
		{
			MsgHandler.send(context, new SandboxAdminLock());
		}
		else if (actionName.equals(ViolationAction.wipe.name()))
		{
			if (Prefs.isWorkspaceWiped())
				actualAction = null;
			else
			{
				MsgHandler.send(context, new WipeSandbox());
				try
				{
					// Waits one second between the sandbox wipe and the management wipe, blocking
					// the calling thread.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				MsgHandler.send(context, new WipeManagement());
			}
		}
		else if (actionName.equals(ViolationAction.block.name()))
		{
			MsgHandler.send(context, new SandboxBlock());
		}	
		return actualAction;
	}

}
