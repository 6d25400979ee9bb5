/*
 * Setup step for the Wi-Fi networks listed in the device policy, with WifiConfigurationManager
 * doing the configuring. It applies when the policy yields at least one Wi-Fi config and counts as
 * done when the manager reports all of them configured. This is the only item here that stores its
 * ChangeListener, and it calls it after setup. Its title doubles as a status line. It shows the
 * network currently connected and, for each other policy network, the last connection date or that
 * it was never used.
 */
package com.dorbeno.ui.frag;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dorbeno.api.CSAWifiConfig;
import com.dorbeno.api.PolicyProperties;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.net.WifiHistory;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.WifiConfigurationManager;

import java.text.SimpleDateFormat;
import java.util.Date;

final class WifiConfigItem implements ConfigItem {
	private Context context;
	private ChangeListener listener;
	
	public WifiConfigItem(Context context) { this.context = context; }

	@Override
	public boolean isAvailable() {
		return WifiConfigurationManager.getWifiConfigs(PolicyClient.getInstance().getDevicePolicy().properties).length > 0;
	}

	@Override
	public boolean isConfigured() {
		return WifiConfigurationManager.getInstance().isAllWifiConfigured();
	}

	@Override
	public String getVersion() {
		return "";
	}

	@Override
	public void launchSetup(Activity currentActivty) {
		PolicyProperties props = PolicyClient.getInstance().getProperties();
		WifiConfigurationManager.getInstance().configureWifi(props, true);
    	// Called without a null check, so setChangeListener must have run before setup.
    	listener.onChanged();
	}
	
	@Override
	public void setChangeListener(ChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public String getTitle() {
		Context ctx = context;
		
		// Get current connected network name so we can display this info to the user.
        String currentNetworkName = null;
        ConnectivityManager cm = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo ni = null;

        // A null manager or no active network leaves connectedToWifi false, so no policy network
        // is shown as current.
        if (cm != null){
        	ni = cm.getActiveNetworkInfo();
        }

        boolean connectedToWifi = false;

        if (ni != null) {
        	connectedToWifi = (ni.getType() == ConnectivityManager.TYPE_WIFI);
        }

        if (connectedToWifi) {
        	WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                
        	if (wifiInfo != null) {
        		String sp = wifiInfo.getSSID();
        		if(!TextUtils.isEmpty(sp)) {
        			// Removes one pair of surrounding double quotes, so a quoted Office becomes
        			// Office. Names without quotes pass through unchanged.
        			currentNetworkName = sp.replaceAll("^\"(.*)\"$", "$1");
        		}
        	}
        }
        
        // Record current Wifi.
        WifiHistory.recordCurrentWifi(context);

		StringBuilder sb = new StringBuilder("(");
		for (CSAWifiConfig config : WifiConfigurationManager.getWifiConfigs(PolicyClient.getInstance().getDevicePolicy().properties)) {
			
			if (config.ssid != null && config.ssid.equals(currentNetworkName)) {
				sb.append(context.getString(StringIds2.wifi_connected_to) + " " + config.ssid);
			}
			else {
				// Milliseconds keyed by SSID in the "wifi_history" preferences. The default 0 for
				// a missing entry is shown as never connected.
				long lastConnect = context.getSharedPreferences("wifi_history", Context.MODE_PRIVATE).getLong(config.ssid, 0);
				Date lastConnectDate = new Date(lastConnect);
				String dateStr;
				if (lastConnectDate.getTime() == 0)
					dateStr = context.getString(StringIds2.wifi_never_connected);
				else
				{
					String format = "yyyy-MM-dd";
					// Uses the default locale and time zone, giving year-month-day.
					SimpleDateFormat df = new SimpleDateFormat(format);
					dateStr = context.getString(StringIds2.wifi_last_connected) + " " + df.format(lastConnectDate);
				}
					
				sb.append(config.ssid + " " + dateStr);
			}
			// Every entry, including the last, gets ", ", and the tail is trimmed below.
			sb.append(", ");
		}
	
		// delete trailing comma
		if (sb.length() > 1) {
			sb.delete(sb.length() - 2, sb.length());
			sb.append(")");
		} else
		{
			sb = new StringBuilder("");
		}
		return context.getString(StringIds2.wifi_config_title) + "\n" + sb;
	}
}
