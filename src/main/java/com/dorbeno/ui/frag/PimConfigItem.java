/*
 * Setup step for a work email account described by a PIMConfiguration stored as JSON in Prefs
 * under "cpsim_conf_details". It applies when a specific email app package is installed, the
 * policy sets android_email_auto_config_enabled, and that JSON exists. It counts as done when
 * AccountManager holds an exchange-type account whose name equals the configuration's
 * email_address. Setup decodes the same JSON and calls startCSPIMConfig. The version shown is the
 * separate "cpsim_conf_hash" preference.
 */
package com.dorbeno.ui.frag;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.PIMConfiguration;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.CsLogger;

final class PimConfigItem implements ConfigItem {
	private Context context;
	private static String logTag = "CSPIMConfiguration";
	
	public PimConfigItem(Context context) {
		this.context = context;
	}

	@Override
	public boolean isAvailable() {
		try {
			context.getPackageManager().getPackageInfo("dorbeno.csapp.com.android.email", 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package returns before policy or prefs are read.
			return false;
		}
		PolicyClient client = PolicyClient.getInstance();
		String json = Prefs.getPrefs().getString("cpsim_conf_details", null);
		
		return (client != null && client.getProperties().android_email_auto_config_enabled) && json != null;
	}

	@Override
	public boolean isConfigured() {
		
		// Create PIMConfig object from JSON saved in Prefs, if one exists
		String td = Prefs.getPrefs().getString("cpsim_conf_details", null);
		PIMConfiguration conf = null;
		if (td != null) {
			// With no stored JSON, conf stays null and the account scan below is skipped, so the
			// result is false.
			conf = (PIMConfiguration)JsonProvider.getInstance().decode(td, PIMConfiguration.class);
		}
		
		// Check the accounts currently configured on the device.  Make sure our work account is among them.
		AccountManager am = AccountManager.get(context);
		if (am != null && conf != null) {
			for (Account acct : am.getAccounts()) {
				CsLogger.logErrorPlain(logTag, String.format("Checking account, type: %s name: %s", acct.type, acct.name));
				// Both checks use exact, case-sensitive equals. An account with the right name but
				// a different type does not count.
				if (acct.type.equals("dorbeno.csapp.com.android.exchange") && acct.name.equals(conf.email_address)) {
					CsLogger.logErrorPlain(logTag, "Account exists " + acct.name + " " + acct.type); 
					return true;
				}
			}
		}		
		return false;
	}

	@Override
	public void launchSetup(Activity currentActivity) {		
		String json = Prefs.getPrefs().getString("cpsim_conf_details", null);
		if (json != null)
		{
			PIMConfiguration conf = (PIMConfiguration)JsonProvider.getInstance().decode(json, PIMConfiguration.class);
			// Setup does nothing when there is no stored JSON or it decodes to null.
			if (conf != null) {
				conf.startCSPIMConfig(context);
			}
		}
	}

	@Override
	public void setChangeListener(ChangeListener listener) {
	}

	@Override
	public String getTitle() {
		return context.getString(StringIds2.pim_config_title);
	}

	@Override
	public String getVersion() {
		// Returns null when no hash has been stored.
		String json = Prefs.getPrefs().getString("cpsim_conf_hash", null);
		return json;
	}
}
