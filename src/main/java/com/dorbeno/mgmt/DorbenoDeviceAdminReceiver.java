/*
 * Receives device-administrator callbacks and ties them to the current device policy and to
 * messages for the workspace sandbox. Enabling the admin applies the policy and announces it, and
 * disabling asks the policy client to recheck. A password change reapplies passcode expiry and
 * clears the replace-passcode preference. Failed unlocks are counted in a static field that a
 * successful unlock resets. Once that count reaches the policy's max_tries, the configured "lock"
 * or "wipe" action is sent as messages.
 */
package com.dorbeno.mgmt;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import dorbeno.api.admin.DorbenoAdminEnabled;
import dorbeno.api.app.LoginAttemptFailed;
import dorbeno.api.sandbox.SandboxAdminLock;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.PkgResourceIds;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.policy.DeviceAdminWrapper;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.CsLogger;

public class DorbenoDeviceAdminReceiver extends DeviceAdminReceiver {

    /**
     * Held in memory only, so it starts again at zero whenever the process is recreated; every
     * callback in the process shares it.
     */
    public static int failedPasswordCount = 0;

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        CsLogger.logDebug("DorbenoDeviceAdminReceiver", "onDisableRequested %s %s", intent, intent.getExtras());
        // The returned text is shown to the user as a warning before the admin is deactivated.
        return context.getString(StringIds2.deviceAdminDisableWarning);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        CsLogger.logDebug("DorbenoDeviceAdminReceiver", "onDisabled %s %s", intent, intent.getExtras());
        PolicyClient.getInstance().recheckPolicy();
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
        DeviceAdminWrapper.getInstance().applyPasscodeExpiration(PolicyClient.getInstance().getDevicePolicy());

        Prefs.clearReplaceDevicePasscode();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        CsLogger.logDebug("DorbenoDeviceAdminReceiver", "onEnabled %s %s", intent, intent.getExtras());
        DeviceAdminWrapper.getInstance().enforcePolicy(PolicyClient.getInstance().getDevicePolicy());
        MsgHandler.send(context, new DorbenoAdminEnabled());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CsLogger.logDebug("DorbenoDeviceAdminReceiver", "onReceive %s %s", intent, intent.getExtras());
        super.onReceive(context, intent);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        CsLogger.logDebug("DorbenoDeviceAdminReceiver", "onPasswordFailed %s %s", intent, intent.getExtras());

        failedPasswordCount++;
        int maxTries = PolicyClient.getInstance().getDevicePolicy().properties.max_tries;

        // The counter is not reset here. With max_tries 3, the third failure and every later one
        // before a successful unlock fire the action again. A max_tries of 0 fires on the first
        // failure.
        if (failedPasswordCount >= maxTries) {
            String maxTryAction = PolicyClient.getInstance().getDevicePolicy().properties.max_tries_action;

            LoginAttemptFailed el = new LoginAttemptFailed();
            // The report starts as non-wiping and only the "wipe" action flips it, so "lock" and
            // any other value still send a report with doWipe false.
            el.doWipe = false;

            if ("lock".equals(maxTryAction)) {
                CsLogger.logVerbose("FailedLoginHandler", "locking workspace");
                // Locks the sandbox separately from the failure report that is sent below for
                // every action.
                MsgHandler.send(context, new SandboxAdminLock());

                Toast.makeText(context, PkgResourceIds.primaryResId, Toast.LENGTH_SHORT).show();

            } else if ("wipe".equals(maxTryAction)) {
                CsLogger.logVerbose("FailedLoginHandler", "login failed. wiping :)");
                el.doWipe = true;
            }

            MsgHandler.send(context, el);
        }
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        CsLogger.logDebug("DorbenoDeviceAdminReceiver", "onPasswordSucceeded %s %s", intent, intent.getExtras());
        // A successful unlock restarts the failed-attempt count.
        failedPasswordCount = 0;
        try {
            if (Prefs.isReplaceDevicePasscode()) {
                CsLogger.logInfo("DorbenoDeviceAdminReceiver", "redirecting to reset device passcode activity");
                // The reset is requested as a broadcast with cmd and reason extras, so whichever
                // receiver handles dorbeno.action.CMD carries it out.
                Intent i = new Intent("dorbeno.action.CMD").putExtra("cmd", "force_reset_passcode");
                i.putExtra("reason", "reason_timeout");
                context.sendBroadcast(i);

            }
        } catch (Exception e) {
            // Any exception while reading the preference or broadcasting is logged and swallowed,
            // so this callback does not throw out of the receiver.
            CsLogger.logErrorWithThrowable("DorbenoDeviceAdminReceiver", "failed redirecting to ResetDevicePasscodeActivity", e);
        }
    }

}
