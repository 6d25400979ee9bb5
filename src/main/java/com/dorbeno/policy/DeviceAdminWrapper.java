/*
 * Wraps Android's DevicePolicyManager for one device-admin receiver in the management package and
 * turns a DevicePolicy's properties into password, lock-timeout and expiry settings. getInstance
 * builds a single instance lazily and needs setContext to have been called first. Most setters
 * first check that the admin is active and report false otherwise, because DevicePolicyManager
 * refuses calls from an admin that is not active. enforcePolicy is the main entry point: it
 * applies the password rules and the lock timeout, then adjusts the expiry timeout so that a
 * policy change does not restart the expiry clock.
 */
package com.dorbeno.policy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.MgmtUtils;

import static com.dorbeno.util.CsLogger.logDebug;

public final class DeviceAdminWrapper {

    private static Context context;

    private static Object instanceLock = new Object();
    private static DeviceAdminWrapper instance;

    public static void setContext(Context _context) {
        context = _context;
    }

    /**
     * Throws until setContext has supplied a Context; on the first call it builds the instance
     * inside instanceLock, checking again under the lock so two racing callers don't both
     * construct one.
     */
    public static DeviceAdminWrapper getInstance() {
        if (context == null) {
            throw new RuntimeException("DeviceAdminWrapper not initialized");
        }
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new DeviceAdminWrapper(context);
                }
            }
        }
        return instance;
    }

    private DevicePolicyManager devicePolicyManager;
    /**
     * Component of the admin receiver inside the management package; every DevicePolicyManager
     * call in this class acts on behalf of this component.
     */
    private ComponentName adminComponent;

    private DeviceAdminWrapper(Context context) {
        DeviceAdminWrapper.context = context;
        devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(MgmtUtils.getMgmtPackageName(),
                "com.dorbeno.mgmt.DorbenoDeviceAdminReceiver");
    }

    /**
     * Pushes the policy's password rules first because isActivePasswordSufficient judges the
     * current password against the requirements already set on the device; returns false without
     * checking when the admin is inactive.
     */
    public final boolean isPasswordSufficient(DevicePolicy policy) {

        if (!applyPasswordRequirements(policy))
            return false;

        return devicePolicyManager.isActivePasswordSufficient();
    }

    public final boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Opens the system screen that asks the user to activate this admin and shows the given
     * explanation; the outcome returns to the activity's onActivityResult under request code 1.
     */
    public final void startAddDeviceAdmin(final Activity activity, String explanation) {
        // Launch the activity to have the user enable our admin.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Opens the system screen for choosing a new password; it needs no admin component, so it is
     * static and works without an instance.
     */
    public static void requestPasswordSet(final Activity activity) {
        activity.startActivityForResult(new Intent(
                DevicePolicyManager.ACTION_SET_NEW_PASSWORD), 1);
    }

    /**
     * Sets the device password only when the admin is active; RESET_PASSWORD_REQUIRE_ENTRY stops
     * other admins from changing it again until the user has entered it.
     */
    public final boolean resetPassword(String p) {

        if (!isAdminActive())
            return false;

        return devicePolicyManager.resetPassword(p,
                DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
    }

    /**
     * Zeroes history, length, lock timeout and expiry and sets quality to unspecified, which lifts
     * what this admin imposed; returns true even when the admin is inactive and nothing changed.
     */
    public final boolean cancelEnforcedPolicy() {

        logDebug("DeviceAdminWrapper", "cancelEnforcedPolicy");

        if (isAdminActive()) {
            devicePolicyManager.setPasswordHistoryLength(adminComponent, 0);
            devicePolicyManager.setPasswordMinimumLength(adminComponent, 0);
            devicePolicyManager.setPasswordQuality(adminComponent,
                    DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            devicePolicyManager.setMaximumTimeToLock(adminComponent, 0);
            devicePolicyManager.setPasswordExpirationTimeout(adminComponent, 0);
        }

        return true;
    }

    /**
     * Each step runs even if an earlier one failed, so one failure does not block the others; the
     * result is false if either step failed or the admin is inactive.
     */
    public final boolean enforcePolicy(DevicePolicy policy) {
        boolean success = true;
        logDebug("DeviceAdminWrapper", "enforcePolicyOnDevice");

        if (!applyPasswordRequirements(policy)) {
            success = false;
        }

        if (!applyLockTimeout(policy)) {
            success = false;
        }

        // Stores the placeholder user passcode only when the admin is active, the policy requires
        // a full device passcode and CsUtils.hasSharedFlag() is false.
        if (isAdminActive() && policy.properties.full_device_passcode == true && !CsUtils.hasSharedFlag()) {
            Prefs.setUserPasscode("noPass");
        }
        
        // Expiry handling needs an active admin, so an inactive one returns false here whatever
        // the earlier steps reported.
        if (!isAdminActive())
            return false;

        long expirationMilis = toExpirationMillis(policy);
        long currentExpiration = devicePolicyManager.getPasswordExpirationTimeout(adminComponent);
        
        // The timeout is changed only when it differs from the desired one; a current timeout of 0
        // means no expiry is set, so the desired value is applied directly.
        if (currentExpiration >= 0 && expirationMilis != currentExpiration) {
            if(currentExpiration == 0) {
                devicePolicyManager.setPasswordExpirationTimeout(adminComponent, expirationMilis);
            } else {
                // New timeout = desired timeout + time left until the current expiration - current timeout
                long newTimeOut = expirationMilis
                        + (devicePolicyManager.getPasswordExpiration(adminComponent) 
                                - new java.util.Date().getTime())
                        - currentExpiration;

                // by the way if we are in negative to force a reset by going to 1;
                if(newTimeOut > 0) {
                    // Example: current timeout 30 days, password expiring in 10 days, desired 45
                    // days gives 45 + 10 - 30 = 25 days, so the expiry lands 45 days after the
                    // current period began rather than 45 days from now.
                    devicePolicyManager.setPasswordExpirationTimeout(adminComponent, newTimeOut);
                } else {
                    // Example: with the same figures and a desired 15 days, 15 + 10 - 30 = -5
                    // days, so the new period is already over and a 1 ms timeout makes the
                    // password expire at once.
                    devicePolicyManager.setPasswordExpirationTimeout(adminComponent, 1);
                }
            }
        }

        return success;
    }

    /**
     * The policy's lock_timeout is multiplied by 1000 to turn seconds into the milliseconds that
     * setMaximumTimeToLock takes, and a nonzero stored Prefs timeout caps it: policy 300 s (300000
     * ms) with 60000 ms stored gives 60000 ms.
     */
    public final boolean applyLockTimeout(DevicePolicy policy) {
        if (!isAdminActive())
            return false;

        if (Prefs.getLockTimeout() != 0) {
            devicePolicyManager.setMaximumTimeToLock(adminComponent, Math.min(
                    policy.properties.lock_timeout * 1000, Prefs.getLockTimeout()));
        } else {
            devicePolicyManager.setMaximumTimeToLock(adminComponent,
                    policy.properties.lock_timeout * 1000);
        }
        return true;
    }

    /**
     * Numeric-only policies set numeric quality and leave the character-class minimums as they
     * were; otherwise complex quality is set, which is the quality under which Android enforces
     * the lowercase, digit, symbol and uppercase minimums set after it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean applyPasswordRequirements(DevicePolicy policy) {

        if (!isAdminActive())
            return false;

        devicePolicyManager.setPasswordHistoryLength(adminComponent,
                policy.properties.passcode_history);
        devicePolicyManager.setPasswordMinimumLength(adminComponent,
                policy.properties.passcode_length);

        if (policy.properties.numeric_only) {
            devicePolicyManager.setPasswordQuality(
                    adminComponent,
                    DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        } else {
            devicePolicyManager.setPasswordQuality(
                    adminComponent,
                    DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
            devicePolicyManager.setPasswordMinimumLowerCase(
                    adminComponent,
                    policy.properties.require_lowercase);
            devicePolicyManager.setPasswordMinimumNumeric(
                    adminComponent,
                    policy.properties.require_number);
            devicePolicyManager.setPasswordMinimumSymbols(
                    adminComponent,
                    policy.properties.require_special);
            devicePolicyManager.setPasswordMinimumUpperCase(
                    adminComponent,
                    policy.properties.require_uppercase);
        }

        return true;
    }

    /**
     * Returns the milliseconds left until the password expires, negative once that time has
     * passed; 0 means the admin is inactive or no expiry date is set.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final long getPasscodeExpiration() {
        if (!isAdminActive() || devicePolicyManager.getPasswordExpiration(adminComponent) == 0)
            return 0;

        long nextExpiration = devicePolicyManager.getPasswordExpiration(adminComponent)
                - new java.util.Date().getTime();

        logDebug("DeviceAdminWrapper", "passcode expiration " + nextExpiration);

        return nextExpiration;
    }

    /**
     * Sets the timeout straight from the policy's days with no admin check and none of
     * enforcePolicy's adjustment, so the new period counts from now.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void applyPasscodeExpiration(DevicePolicy policy) {
        devicePolicyManager.setPasswordExpirationTimeout(adminComponent,
                toExpirationMillis(policy));
    }

    /**
     * A 1 ms timeout makes the password expire almost immediately, which prompts the user to
     * change it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final boolean expirePasscodeNow() {
        if (!isAdminActive())
            return false;
        devicePolicyManager.setPasswordExpirationTimeout(adminComponent, 1);
        return true;
    }

    /**
     * The cast to long before multiplying avoids int overflow: 30 days is 2,592,000,000 ms, above
     * the int maximum of 2,147,483,647; 0 days gives 0, which turns expiry off.
     */
    private static long toExpirationMillis(DevicePolicy policy) {
        return (long) policy.properties.expiration_days * 1000L * 60L * 60L * 24L;
    }
}
