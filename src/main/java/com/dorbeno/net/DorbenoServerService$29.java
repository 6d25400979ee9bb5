/*
 * Listener for global-props reload results. On the first result, or when the caller flags an
 * initial load, it records the console server name, loads side-load entries and pushes them into
 * the device policy. Every successful result then sends a splunk report naming the reload source
 * and broadcasts GlobalPropsReceived. A failure is reported with its stack trace only while the
 * network is available.
 */
package com.dorbeno.net;

import dorbeno.api.ui.GlobalPropsReceived;

import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.api.BackendPersistentCommands;
import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.api.DevicePolicy;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.util.GlobalProps;
import com.dorbeno.util.PropsListener;
import com.dorbeno.util.SideLoad;

import java.io.PrintWriter;
import java.io.StringWriter;

final class DorbenoServerService$29
	implements PropsListener
{

	DorbenoServerService$29(DorbenoServerService paramDorbenoServerService, String paramString)
	{
		this.service = paramDorbenoServerService;
		this.source = paramString;
		initialLoad = true;
	}

	@Override
	public final void onResult(boolean initialLoad)
	{
		// The field forces this setup on the first call even if the caller passes false; after
		// that, only a true argument runs it again.
		if (this.initialLoad || initialLoad)
		{
			this.initialLoad = false;
			DorbenoServerService.buildDeviceInfoMap(service).put("console", PolicyClient.getInstance().getSettings().server_name);
			SideLoad.load(service.getApplicationContext(), GlobalProps.getProps(), DorbenoServerService.buildDeviceInfoMap(service));
			DevicePolicy devicePolicy = PolicyClient.getInstance().getDevicePolicy();
			// With no device policy yet, the side-load keys are not stored, app rules are not
			// re-applied and no update check runs.
			if (devicePolicy != null)
			{
				devicePolicy.side_loads = SideLoad.getEntries().keySet();
				PolicyClient.getInstance().setPolicy(devicePolicy);
				SideLoadManager.applyFinalPolicy(PolicyClient.getInstance().getDevicePolicy().app_rules);
				(new PolicyServices(service)).checkForUpdates();
			}
		}
		BackendPersistentCommands.SplunkReport splunkreport = new BackendPersistentCommands.SplunkReport();
		// If the app's own package info cannot be read, a bare entry holding only the package name
		// is used, so the report still goes out.
		try
		{
			splunkreport.app_info = PackageManagerBase.get().getPackageInfo(service.getPackageName(), false);
		}
		catch (Exception exception)
		{
			splunkreport.app_info = new CSAPackageInfo();
			splunkreport.app_info.package_name = service.getPackageName();
		}
		splunkreport.details = (new StringBuilder()).append("global props reloaded from: ").append(source).toString();
		DorbenoServerService.getPersistentCommands().splunk_report(splunkreport);
		MsgHandler.send(service, new GlobalPropsReceived());
	}

	@Override
	public final void onError(Throwable throwable)
	{
		// Errors that happen while offline produce no report.
		if (NetworkReceiver.isNetworkAvailable(service))
		{
			BackendPersistentCommands.SplunkReport splunkreport = new BackendPersistentCommands.SplunkReport();
			try
			{
				splunkreport.app_info = PackageManagerBase.get().getPackageInfo(service.getPackageName(), false);
			}
			catch (Exception exception)
			{
				splunkreport.app_info = new CSAPackageInfo();
				splunkreport.app_info.package_name = service.getPackageName();
			}
			StringWriter stringwriter = new StringWriter();
			throwable.printStackTrace(new PrintWriter(stringwriter));
			splunkreport.details = (new StringBuilder("Failed reloading global props from: ")).append(source).append("\n").append(stringwriter.toString()).toString();
			DorbenoServerService.getPersistentCommands().splunk_report(splunkreport);
		}
	}

	private final String source;
	private final DorbenoServerService service;
	private boolean initialLoad;
}
