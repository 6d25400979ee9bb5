/*
 * Application object for the installer process, which at start initialises the preference,
 * registration, download, policy, MDM, command and install helpers with its context. The flag
 * passed to Prefs.initPrefs is false only when the sandbox is installed and lacks the delegate
 * activity, and true otherwise. It turns on forced providers before PackageInstallUtils.init and
 * starts the taskbar update notifier. Finally, it marks the server service as running in the
 * installer.
 */
package com.dorbeno.mgmt;

import android.app.Application;
import android.util.Log;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.install.DownloadSequenceManager;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.net.SandboxInstallChecker;
import com.dorbeno.net.TaskbarUpdateNotifier;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.LockManager;
import com.dorbeno.util.MgmtUtils;
import com.dorbeno.util.PackageInstallUtils;
import com.dorbeno.util.PersistentQueue;

public class InstallerApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("installer.app", "onCreate");

		if(SandboxInstallChecker.isSandboxInstalled(this) && !SandboxInstallChecker.hasDelegateActivity(this)){
			Prefs.initPrefs(this, false);
		} else {
			Prefs.initPrefs(this, true);
		}
		LegacyRegistrationManager.setAppContext(this);
		DownloadSequenceManager.setAppContext(this);
		LockManager.init(this);
		PolicyClient.init(this, true);
		PackageManagerBase.init(this);
		DownloadManager.init(this);
		MdmProxy.initialize(this);

        PersistentQueue.initQueue(this);
        CommandManager.init(this);
        CSAAppManager.setContext(this);
        MgmtUtils.initMgmtPackageName(this);
        MgmtUtils.initInstallerPackageName(this);
        PackageInstallUtils.enableForceProviders();
        PackageInstallUtils.init(this);

        TaskbarUpdateNotifier.startUpdateNotifierMode(this, true);

        DorbenoServerService.markInstaller();
	}
}
