/*
 * Decides whether the VPN setup step applies and whether it is done. It reads the policy from
 * PolicyClient and an AnyConnectConfiguration stored as JSON in Prefs under
 * "anyconnect_configuration". isConfigured compares the stored configuration's version with
 * Prefs.getLastVpnConfVersion. getVersion returns that stored version for display, and launchSetup
 * hands off to AnyConnectIntroActivity.
 */
package com.dorbeno.ui.frag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.PolicyProperties;
import com.dorbeno.client.BackendCallbacks;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.ui.AnyConnectIntroActivity;
import com.dorbeno.util.CsLogger;

final class AnyConnectConfigItem implements ConfigItem {
    private Context context;

    public AnyConnectConfigItem(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailable() {
        PolicyProperties props = PolicyClient.getInstance().getProperties();
        // The step is available only when three things hold: the policy has an app policy for the
        // VPN package, vpn_enabled is set, and vpn_type equals "anyconnect" ignoring case. The
        // null check on vpn_type must stay ahead of the toLowerCase call.
        return PolicyClient.getInstance().getAppPolicy("com.cisco.anyconnect.vpn.android.avf") != null && props.vpn_enabled && props.vpn_type != null &&  props.vpn_type.toLowerCase().equals("anyconnect");
    }

    @Override
    public boolean isConfigured() {
    	boolean result = false;
    	try {
    		String json = Prefs.getPrefs().getString("anyconnect_configuration", "");
    		// If decoding throws or returns null, or version is null, the exception is caught by
    		// the empty handler and result stays false. A missing or broken configuration
    		// therefore reads as not configured.
    		BackendCallbacks.AnyConnectConfiguration ac = (BackendCallbacks.AnyConnectConfiguration) JsonProvider.getInstance().decode(json, BackendCallbacks.AnyConnectConfiguration.class);
    		result = ac.version.equals(Prefs.getLastVpnConfVersion());
    	}
    	catch (Exception e){}
    	
        return result;
    }

    @Override
    public void launchSetup(Activity currentActivty) {
        // The Intent is built from the item's stored context but started from the passed activity
        // with request code 0, so any result goes back to that activity.
        currentActivty.startActivityForResult(new Intent(context, AnyConnectIntroActivity.class), 0);
    }

    @Override
    public String getVersion() {
    	String version = "";
    	String vpn = null;
    	try {
			vpn = Prefs.getPrefs().getString("anyconnect_configuration", "");
			// An absent or empty string skips decoding and returns "". A decode failure logs the
			// raw string and the error, then also returns "".
			if (!TextUtils.isEmpty(vpn)) {
				BackendCallbacks.AnyConnectConfiguration acc = (BackendCallbacks.AnyConnectConfiguration) JsonProvider.getInstance().decode(vpn, BackendCallbacks.AnyConnectConfiguration.class);
				version = acc.version;
			}
		} catch (Exception e) {
			CsLogger.logErrorPlain("ConfigFragment", "anyConnect config string is - "+ vpn);
			CsLogger.logErrorWithThrowable("ConfigFragment", "failed calculating vpn config string", e);
		}
		return version;
    }
	@Override
	public void setChangeListener(ChangeListener listener) {
	}

	@Override
	public String getTitle() {
		return context.getString(StringIds2.anyconnect_config_title);
	}
}
