/*
 * Setup step driven by two Prefs strings: the last received TouchdownCmd ("last_td_conf_received")
 * and the last applied one ("last_td_conf_applied"). It applies once either string exists. It
 * counts as done when an applied configuration exists and either nothing was received or the
 * received one equals it. Setup sends the received command to TDCmdService in the sandbox package.
 */
package com.dorbeno.ui.frag;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.SetCommand;
import com.dorbeno.api.TouchdownCmd;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.util.CsLogger;

final class TouchdownConfigItem implements ConfigItem {
	private Context context;

	public TouchdownConfigItem(Context context) {
		this.context = context;
	}

	@Override
	public boolean isAvailable() {
		return Prefs.getPrefs().getString("last_td_conf_received", null) != null
				|| Prefs.getPrefs().getString("last_td_conf_applied", null) != null;
	}

	@Override
	public boolean isConfigured() {
		String conf = Prefs.getPrefs().getString("last_td_conf_applied", null);
		String received = Prefs.getPrefs().getString("last_td_conf_received", null);
		// Worked cases: applied A with received null is configured. Applied A with received B is
		// not. Applied null is not configured, whatever was received.
		return conf != null && (received == null || conf.equals(received));
	}

	@Override
	public String getVersion() {
		String td = null;
		String version = "";
		try {
			td = Prefs.getPrefs().getString("last_td_conf_received", "");
			if (!TextUtils.isEmpty(td)) {
				TouchdownCmd cmd = (TouchdownCmd) JsonProvider.getInstance().decode(td, TouchdownCmd.class);
				// The version comes from the received configuration, not the applied one. A decode
				// failure is logged and yields "".
				version = cmd.version;
			}
		} catch (Exception e) {
			CsLogger.logErrorPlain("ConfigFragment", "touchdown config string is - "+ td);
			CsLogger.logErrorWithThrowable("ConfigFragment", "failed calculating touchdown config string", e);
		}
		return version;
	}

	@Override
	public void launchSetup(Activity currentActivity) {
		String confStr = Prefs.getPrefs().getString("last_td_conf_received", null);
		// The received string is decoded and then re-encoded with JsonProvider.encode before it is
		// sent as the "command" extra.
		TouchdownCmd cmd = (TouchdownCmd)JsonProvider.getInstance().decode(confStr, TouchdownCmd.class);
		
		Intent i = new Intent(SetCommand.SET_COMMAND_ACTION);
		i.setComponent(new ComponentName("com.dorbeno.sandbox", "com.dorbeno.mdm.td.TDCmdService"));
		i.putExtra("command", JsonProvider.encode(cmd));
		i.putExtra("alsoregister", true);
		context.startService(i);
	}
	
	@Override
	public void setChangeListener(ChangeListener listener) {
	}

	@Override
	public String getTitle() {
		return context.getString(StringIds2.touchdown_config_title);
	}
}
