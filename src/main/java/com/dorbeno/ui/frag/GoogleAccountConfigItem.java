/*
 * Setup step for a device account named by the policy's google_account property, checked through
 * the platform AccountManager. It applies only when a specific login package is installed and the
 * property is non-empty. It counts as done when an account of type "dorbeno.com.google" carries
 * exactly that name. Setup asks AccountManager to add an account of that same type.
 */
package com.dorbeno.ui.frag;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

final class GoogleAccountConfigItem implements ConfigItem {
    private Context context;

    public GoogleAccountConfigItem(Context context) {
        this.context = context;
    }

	@Override
	public boolean isAvailable() {
		boolean available = false;
		try {
			context.getPackageManager().getPackageInfo("dorbeno.com.google.android.gsf.login", 0);			
			// This line is reached only when getPackageInfo did not throw, so a missing package
			// leaves available false.
			available = !TextUtils.isEmpty(PolicyClient.getInstance().getProperties().google_account);
		} catch (PackageManager.NameNotFoundException e) {}
		return available;
	}

	@Override
	public boolean isConfigured() {
        String user = PolicyClient.getInstance().getProperties().google_account;

        Account[] aMgr = AccountManager.get(context).getAccounts();
        // Scans every account. The first match returns true, and an empty account list or no match
        // returns false.
        for (int i = 0; i < aMgr.length; i++) {
            Account acc = aMgr[i];
            // A match needs both the name equal to the policy's google_account and the
            // dorbeno.com.google type.
            if (user.equals(acc.name) && acc.type.equals("dorbeno.com.google")) {
                CsLogger.logDebug("ConfigFragment", "account - "+acc.toString());
                CsLogger.logDebug("ConfigFragment", "type - "+ acc.type);
                return true;
            }
        }
        return false;
	}

	@Override
	public String getVersion() {
    	// The account name serves as the version string, and a null property becomes an empty
    	// string.
    	return CsUtils.nullToEmpty(PolicyClient.getInstance().getProperties().google_account);
	}

	@Override
	public void launchSetup(Activity currentActivity) {
        AccountManager am = AccountManager.get(context);
        // The account type must stay the same as the one isConfigured looks for. The item's own
        // context is cast and passed as the Activity, so the item must be built with an Activity
        // context.
        am.addAccount("dorbeno.com.google", "ah", null, new Bundle(), (Activity) context, null, null);
	}
	
	@Override
	public void setChangeListener(ChangeListener listener) {
	}

	@Override
	public String getTitle() {
		return context.getString(StringIds2.google_account_config_title);
	}
}
