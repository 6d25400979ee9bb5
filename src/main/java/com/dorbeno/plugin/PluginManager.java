/*
 * Keeps an MDM plugin package in line with the version named by policy. When the installed version
 * file disagrees with the policy value and the device's MDM is usable, it queues a download
 * command whose message is built from the given format. init stores the application context the
 * version check needs and registers a listener that only logs when the plugin download completes.
 */
package com.dorbeno.plugin;

import android.content.Context;

import dorbeno.api.downloads.DownloadCompletedMsg;
import dorbeno.api.version.CSVersionFile;

import com.dorbeno.api.Msg;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DownloadCommand;

public final class PluginManager {

	private static Context appContext;

	public static String updateMessageFormat = null;

	public static void updateMdmPlugin(Context context, String message) {
		updateMessageFormat = message;
		// init runs only on the first call, so this path registers the download listener once.
		boolean initialized = appContext != null;
		if (!initialized)
			init(context);
		Prefs.getAccount();
		if (!isMdmVersionValid()
				&& MdmProxy.getInstance().isMdmUsable())
				{
			// The format string gets the policy version as its only argument, e.g. "update to %s"
			// with policy version 2 gives "update to 2".
			String formattedMessage = String.format(message,
					new Object[] { PolicyClient.getInstance().getProperties().plugin_samsungmdm });
			CsLogger.logVerbose("PluginManager",
					(new StringBuilder()).append("mdm plugin needs update: ")
							.append(formattedMessage).toString());
			CommandManager.getInstance().addCommand("com.dorbeno.mdm.samsung", "com.dorbeno.mdm.samsung", formattedMessage);
		} else
			CsLogger.logVerbose(
					"PluginManager",
					"mdm version is according to policy or not supported on device or policy");
	}

	public static void init(Context c) {
		appContext = c;
		MsgHandler.createListenerHandler(c, DownloadCompletedMsg.class,
				new MsgListener() {

					public final void onMessage(Msg msg) {
						if (((DownloadCompletedMsg) msg).package_name.equals("com.dorbeno.mdm.samsung"))
								CsLogger.logVerbose("PluginManager",
										"mdm client download finished");
					}
				});
	}

	/**
	 * Returns the unwrapped file path of the queued plugin command, or null when the package has
	 * no command.
	 */
	public static String getInstalledMdmPath() {
		DownloadCommand command = CommandManager.getInstance().getByPackage(
				"com.dorbeno.mdm.samsung");
		return command != null ? CsUtils.unwrapFilePath(command.uri) : null;
	}

	/**
	 * Any exception, including a missing policy version, counts as invalid. A missing version file
	 * leaves installed_version null, which never equals the policy string.
	 */
	public static boolean isMdmVersionValid() {
		boolean flag = false;

		try {
			String policy_version = PolicyClient.getInstance().getProperties().plugin_samsungmdm;
			String installed_version = null;

			CSVersionFile vfile = CsUtils.readCsVersionFile(appContext, "com.dorbeno.mdm.samsung");
			if (vfile != null)
				installed_version = vfile.version;

			CsLogger.logVerbose("PluginManager",
					"policy mdm version : " + policy_version
							+ " installed mdm version : "
							+ installed_version);
			flag = policy_version.equals(installed_version);
		} catch (Exception e) {
			CsLogger.logVerbose("PluginManager", "isMdmPluginVersionValid: couldn't find installed mdm client");
			flag = false;
		}

		return flag;
	}
}
