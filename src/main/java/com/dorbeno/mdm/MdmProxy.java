/*
 * Keeps the bound MDM service behind a process-wide singleton and decides which install mode
 * applies. bindMdmService connects through one of two intent actions. The connection callback
 * stores the interface in mService and sends MdmServiceConnected. installPackage and
 * uninstallPackage bind when needed and return the service's int result, or 2 when no interface is
 * available. The mode checks combine isMdmUsable, the plugin version check and the device-admin
 * state.
 */
package com.dorbeno.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import dorbeno.api.samsung.mdm.MdmApi;
import dorbeno.api.samsung.mdm.MdmApiStub;
import dorbeno.api.samsung.mdm.MdmServiceConnected;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.plugin.PluginManager;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.CsLogger;

public final class MdmProxy {
    /**
     * Null until onServiceConnected runs and cleared again on disconnect. Because binding is
     * asynchronous, a call right after bindService can still see null.
     */
    MdmApi mService;
    Context context;

    /**
     * Replaced on each initialize call. getInstance returns null before the first one.
     */
    private static MdmProxy instance;

    private MdmProxy(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        instance = new MdmProxy(context);
    }

    public static MdmProxy getInstance() {
        return instance;
    }


    /**
     * Needs all four conditions. checkInstallAllowed throws when the version is invalid, the
     * service is unconnected or its status is below 5. That throw is caught here and counts as
     * allowed, so only isActive returning false or a RemoteException blocks on this condition.
     */
    public final boolean isMdmUsable() {
        boolean deviceCapable = context.getSystemService("enterprise_policy") != null;
        boolean mdmFailure = Prefs.getPrefs().getBoolean("mdm_failure", false);
        boolean mdmInstallAllowed = false;
        try {
            mdmInstallAllowed = checkInstallAllowed();
        } catch (IllegalArgumentException e) {
            CsLogger.logErrorPlain("MdmProxy", "unable to call installationAllowed.");
            mdmInstallAllowed = true;
        }
        String samsungMdmPluginName = PolicyClient.getInstance().getProperties().plugin_samsungmdm;
        // An empty plugin name or "-" both mean the server does not offer MDM.
        boolean serverSupportsMdm = !TextUtils.isEmpty(samsungMdmPluginName) && !"-".equals(samsungMdmPluginName);
        boolean usable = deviceCapable && serverSupportsMdm && !mdmFailure && mdmInstallAllowed;
        CsLogger.logVerbose("MdmProxy", "mdm supported by device= "+deviceCapable+" mdm install allowed = "+mdmInstallAllowed
        +" mdm failure = "+mdmFailure+" policy supported= "+serverSupportsMdm);
        return usable;
    }


    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mService = MdmApiStub.asInterface(iBinder);
            CsLogger.logVerbose("MdmProxy", "MdmService  connected, mService = " + String.valueOf(mService));
            MsgHandler.send(context, new MdmServiceConnected());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The next bindMdmService call sees null and binds again.
            mService = null;
            CsLogger.logVerbose("MdmProxy", "MdmService disconnected, trying to reconnect");
        }
    };

    /**
     * Returns true at once when already connected. Otherwise it returns whether bindService
     * accepted the request, not whether the connection exists yet. Exceptions are swallowed and
     * count as false.
     */
    public final boolean bindMdmService() {
        boolean result = false;
        if (mService != null) {
            CsLogger.logVerbose("MdmProxy", "MDM service already connected");
            return true;
        }
        try {
            result = context.bindService(new Intent("com.dorbeno.mdm.MDM_SERVICE_ACTION"), connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
        CsLogger.logVerbose("MdmProxy", "connection to MDM service success : " + result + " mService = " + mService);
        // Tried only when the first action could not be bound.
        if (!result) {
            // Try the other action
            try {
                result = context.bindService(new Intent("com.dorbeno.mdm.MDM_SERVICE_ACTION2"), connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
            CsLogger.logVerbose("MdmProxy", "connection to MDM service2 success : " + result + " mService = " + mService);
        }
        return result;
    }

    public final boolean isMdmConnected() {
        return mService != null;
    }


    public final int installPackage(String url, String pkg) {
        int result = 2; // returned when the MDM service can't be bound
        try {
            if (bindMdmService()) {
                MdmApi service = mService;
                if (service != null) {
                    result = service.applyProfile(url, pkg, false);
                }
            }
        } catch (RemoteException e) {
            CsLogger.logVerboseWithThrowable("MdmProxy", "error installing " + pkg, e);
            bindMdmService();
        }
        return result;
    }

    public final int uninstallPackage(String pkg) {
        int result = 2; // returned when the MDM service can't be bound
        try {
            if (bindMdmService()) {
                MdmApi service = mService;
                if (service != null) {
                    result = service.setPolicy(pkg, false);
                }
            }
        } catch (RemoteException e) {
            CsLogger.logVerboseWithThrowable("MdmProxy", "error uninstalling " + pkg, e);
            bindMdmService();
        }
        return result;
    }

    /**
     * Checks whether the fixed admin receiver component is an active device administrator.
     */
    public static boolean isDeviceAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName("com.dorbeno.mdm.samsung",
                "com.dorbeno.mdm.DorbenoDeviceAdminReceiver");
        boolean active = dpm.isAdminActive(admin);
        CsLogger.logVerbose("MdmProxy", "admin enabled = " + active);
        return active;
    }

    /**
     * MDM is usable, the plugin version is valid and the device admin is active.
     */
    public final boolean isAdminInstallMode() {
        return isMdmUsable()
               && PluginManager.isMdmVersionValid()
               && isDeviceAdminActive(context);
    }

    /**
     * Same checks as admin mode but with the device admin inactive.
     */
    public final boolean isManualInstallMode() {
        return instance.isMdmUsable()
               && PluginManager.isMdmVersionValid()
               && !isDeviceAdminActive(context);
    }

    public final boolean isMdmSupportedNoCapability() {
        return isMdmUsable()
               && !PluginManager.isMdmVersionValid();
    }

    /**
     * True when MDM is unusable, the version is invalid, or admin mode holds.
     */
    public final boolean isManualFlowRequired() {
        return !isMdmUsable() || !PluginManager.isMdmVersionValid()
               || isAdminInstallMode();
    }

    /**
     * Returns isActive only when the version is valid, the service is connected and its status is
     * at least 5. Every other path throws IllegalArgumentException, except a RemoteException,
     * which returns false.
     */
    private boolean checkInstallAllowed() {
        boolean result = false;
        try {
            if (PluginManager.isMdmVersionValid()) {
                if (isMdmConnected()) {
                    int status = mService.getStatus();
                    if (status >= 5) {
                        result = mService.isActive();
                        return result;
                    }
                }
            }
            CsLogger.logWarn("MdmProxy", "illegal state while checking if install is allowed");
            throw new IllegalArgumentException("illegal state while checking if install is allowed");
        } catch (RemoteException e) {
            CsLogger.logVerboseWithThrowable("MdmProxy", "couldn't query MDM service :", e);
            e.printStackTrace();
            result = false;
        }
        return result;
    }

}
