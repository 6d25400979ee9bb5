/*
 * Exposes the policy manager to other processes as a binder whose methods delegate to the static
 * shared instance, not to the manager captured at construction. Many calls go through
 * getCurrentPolicy and throw while no policy is loaded, so callers can ask isPolicyLoaded first.
 * Policies and package actions cross the boundary as JSON strings.
 */
package com.dorbeno.policy;

import android.annotation.SuppressLint;
import android.os.RemoteException;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.JsonProvider;
import com.dorbeno.util.CsLogger;

import java.util.ArrayList;
import java.util.List;

final class CSAPolicyManager$3 extends ICSAPolicyManager.Stub {
	 final /* synthetic */ CSAPolicyManager manager;

	CSAPolicyManager$3(final CSAPolicyManager manager) {
		super();
		this.manager = manager;
	}
	@Override
	 public final boolean isInPolicy(final String packageName) {
		return CSAPolicyManager.instance.hasAppRule(packageName);
	}
	
	@Override
	 public final void policyRefreshed() {
		CSAPolicyManager.instance.markPolicyRefreshed();
	}
	@Override
	 public final String getAppPolicy(final String s) {
		// Encodes the first app rule whose package matches; when none matches, null is passed to
		// the encoder.
		return JsonProvider.encode(CSAPolicyManager.instance.findAppRule(s));
	}

	@Override
	@SuppressLint(value = { "NewApi" })
	public final String getAppNetworkAccessPolicy(final String s) throws RemoteException {
		try {
			final DevicePolicy.AppPolicy ap = CSAPolicyManager.instance.findAppRule(s);
			// Returns null both when the package has no rule and when its rule sets no network
			// access.
			return (ap == null) ? null : ap.network_access;
		} catch (Exception e) {
			CsLogger.logErrorWithThrowable("polman", "ex", e);
			// Every exception, including the one thrown when no policy is loaded, reaches the
			// caller as a RemoteException that carries only the exception's text.
			throw new RemoteException(e.toString());
		}
	}
	
	@Override
	 public final void setPolicy(final String policyString) {
		// Parses the JSON and applies it with saving enabled. A policy of any type other than
		// set_final_policy keeps the current app rules.
		CSAPolicyManager.instance.applyPolicy(
				(DevicePolicy) JsonProvider.deserialize(policyString, DevicePolicy.class));
	}
	
	@Override
	 public final boolean verifyEncryption() {
		// Equivalent to "not required or encrypted": true when the policy does not require
		// encryption or the device reports encryption enabled.
		return (CSAPolicyManager.instance.getCurrentPolicy().properties.device_encryption && CSAPolicyManager.instance.isDeviceEncrypted()) ||
				!CSAPolicyManager.instance.getCurrentPolicy().properties.device_encryption;
	}
	
	@Override
	 public final boolean isDeviceEncrypted() {
		return CSAPolicyManager.instance.isDeviceEncrypted();
	}
	
	@Override
	@Deprecated
	 public final boolean appMatchesPolicy(final String packageName, final boolean installedInSandbox_IGNORED) {
		throw new RuntimeException("using deprecated method");
	}
	
	@Override
	 public final void expirePolicyNow() {
		CSAPolicyManager.instance.forcePolicyExpiry();
	}
	
	@Override
	 public final boolean isPolicyExpired() {
		return CSAPolicyManager.instance.isPolicyExpired();
	}
	
	@Override
	 public final String verifySettings() {
		return CSAPolicyManager.instance.checkSettingsCompliance();
	}
	
	@Override
	 public final boolean verifyPolicy(final String packageName_orEmpty_forAll, final List output) {
		boolean ret = true;
		final ArrayList <CSAPolicyManager$PackageAction> actions = new ArrayList<CSAPolicyManager$PackageAction>();
		// An empty or null package name checks every app rule. The result is true only when no
		// resolved action is marked required.
		ret = CSAPolicyManager.instance.resolvePolicyActions(packageName_orEmpty_forAll, actions);

		// The caller's list is cleared first, so it holds only this call's actions, each as a JSON
		// string in sorted order.
		output.clear();
		for (CSAPolicyManager$PackageAction currentAction : actions)
			output.add(JsonProvider.encode(currentAction));
		return ret;
	}
	
	@Override
	@Deprecated
	 public final void setPolicyFile(final String path_IGNORED) {
		CsLogger.logErrorPlain("polman", "setPolicyFile is deprecated and should not be used");
		throw new RuntimeException("setPolicyFile is deprecated and should not be used");
	}
	
	@Override
	public final boolean setTextPolicy(final String policyText) {
		boolean result;
		try {
			// Saves the text as the policy file. Parse or apply failures are printed and reported
			// as false instead of being thrown.
			result = CSAPolicyManager.instance.applyPolicyText(policyText, true);
		} catch (Exception e) { e.printStackTrace(); result = false; }
		return result;
	}
	
	@Override
	 public final boolean doesPolicyRequiresDeviceAdmin() {
		return CSAPolicyManager.isDeviceAdminRequired();
	}
	
	@Override
	public final void loadPolicy() {
		try {
			// Errors from reading or applying the stored policy are logged and never reach the
			// caller.
			CSAPolicyManager.instance.loadPolicyFile();
		} catch (Exception e) {
			CsLogger.logErrorWithThrowable("polman", "failed to load policy: ", e);
		}
	}
	
	@Override
	 public final String getPolicy() {
		return CSAPolicyManager.instance.getCurrentPolicy().toString();
	}
	
	@Override
	 public final boolean isUSBDebuggingEnabled() {
		return CSAPolicyManager.instance.isUsbDebuggingEnabled();
	}
	
	@Override
	 public final boolean isAllowInstallUnknownSourcesEnabled() {
		return CSAPolicyManager.instance.isAllowInstallUnknownSourcesEnabled();
	}

	@Override
	 public final PolicyRequirements verifyPolicyCompliance() {
		return CSAPolicyManager.instance.buildPolicyRequirements();
	}

	@Override
	 public final boolean doesPolicyStatusAllowLogin() {
		return CSAPolicyManager.instance.doesPolicyStatusAllowLogin();
	}
	
	@Override
	 public final boolean isFullDevicePasscodeEnabled() {
		return CSAPolicyManager.instance.isFullDevicePasscodeRequired();
	}
	
	@Override
	 public final boolean isPolicyLoaded() {
		// Reads the field directly, so this can be asked before a policy exists without the
		// exception that getCurrentPolicy throws.
		return CSAPolicyManager.instance.policy != null;
	}
	
	@Override
	public final boolean isArtEnabled()
	{
		return CSAPolicyManager.isArtRuntime();
	}
}
