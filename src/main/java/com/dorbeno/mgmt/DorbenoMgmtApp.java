/*
 * Application object for the management process. On start it wires up the app's singletons and
 * services with the application context, unless an uninstall has been marked, in which case it
 * sets up nothing. When the workspace has not been wiped, it also binds to the sandbox service.
 * getService is the shared way to reach that service: it creates one client lazily, binds it only
 * if not already bound, and returns that same client on every call.
 */
package com.dorbeno.mgmt;

import android.app.Application;

import com.dorbeno.build.VersionInfo;
import com.dorbeno.csshared.DorbenoLibrary;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.csshared.VpnManager;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.install.DownloadSequenceManager;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.net.AppInitializer;
import com.dorbeno.plugin.PluginManager;
import com.dorbeno.policy.DeviceAdminWrapper;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.ui.frag.UninstallFragment;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.MgmtUtils;
import com.dorbeno.util.PackageInstallUtils;
import com.dorbeno.util.PersistentQueue;

public class DorbenoMgmtApp extends Application implements IDorbenoApp {

    private SandboxServiceClient sandboxService;
    /**
     * Always refers to the same object as sandboxService once getService returns.
     */
    private SandboxServiceClient sandboxServiceRef;

    @Override
    public void onCreate() {
        System.out.println("version: " + VersionInfo.buildId + " pkg: " + getPackageName() + " proc: " + CsUtils.readProcessCmdline(android.os.Process.myPid()));
        super.onCreate();

        // A marked uninstall skips every initializer below and the sandbox bind, so other code in
        // this process cannot rely on them being set up in that case.
        if (!UninstallFragment.isUninstallMarked(this)) {
            MgmtUtils.initMgmtPackageName(this);
            DeviceAdminWrapper.setContext(this);
            PersistentQueue.initQueue(this);
            RegistrationManager.setAppContext(this);
            DownloadSequenceManager.setAppContext(this);
            DownloadManager.init(this);
            CommandManager.init(this);
            PluginManager.init(this);
            MdmProxy.initialize(this);
            MdmProxy.getInstance().bindMdmService();
            InstallationManager.createInstance(this);
            VpnManager.init(this);
            PackageInstallUtils.init(this);
            DorbenoLibrary.initContext(this);
            new PolicyServices(this); // the context of its static checks (AppInitializer asks isDeviceChanged)
            AppInitializer.init(this);

            // After a wipe no bind happens here; a later caller of getService still creates and
            // binds the client on demand.
            if (!Prefs.isWorkspaceWiped()) {
                getService();
            }
        }
    }

    @Override
    public SandboxServiceClient getService() {
        CsLogger.logVerbose("DorbenoMgmtApp", "getService");

        if (sandboxService == null) {
            sandboxService = new SandboxServiceClient(this);
        }

        // Repeated calls do not bind again while the client reports itself as bound.
        if (!sandboxService.bound) {
            sandboxService.doBindService();

        } else {
            CsLogger.logDebug("DorbenoMgmtApp", "sandbox already bound");
        }

        sandboxServiceRef = sandboxService;
        return sandboxServiceRef;
    }

}
