/*
 * Gives app code a single process-wide view of the device policy. In normal mode the instance
 * calls a remote ICSAPolicyManager whose binder is carried through a content provider at
 * policyUri. It also keeps a rebinding service connection and registers a listener that swaps in
 * new properties and settings and drops the cached DevicePolicy, so the next getDevicePolicy
 * parses the policy again. In local mode no remote calls are made: each query returns a fixed
 * default and the policy is an empty DevicePolicy. getInstance returns nothing until init has run,
 * and other threads can block in waitForInstance until then.
 */
package com.dorbeno.policy;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import dorbeno.api.policy.RecheckPolicy;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.DevicePolicy.AppPolicy;
import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.PolicyProperties;
import com.dorbeno.api.PolicySettings;
import com.dorbeno.ipc.BinderOverProvider;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.RebindingConnection;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.MgmtUtils;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import static com.dorbeno.util.CsLogger.logDebug;
import static com.dorbeno.util.CsLogger.logDebugWithThrowable;

public final class PolicyClient {

	public static void init(Context context) {
		init(context, false);
	}

	/**
	 * Creates the instance, then inside instanceLock registers the policy listener at most once
	 * and wakes any thread blocked in waitForInstance; local mode skips the listener and only
	 * wakes the waiters.
	 */
	public static void init(Context context, boolean localMode) {
		createInstance(context, localMode);
		if (!localMode) {
			synchronized (instanceLock) {
				final PolicyClient polCl = getInstance();
				CsLogger.logDebug("policy.client", "initListener");
				if (polCl.listener == null) {
					polCl.listener = new CSAPolicyManagerListener(
							polCl.context) {
						@Override
						protected void onPolicyChanged(PolicyProperties p,
								PolicySettings s) {
							polCl.updateSettings(p, s);
						}
					};
				}
				instanceLock.notifyAll();
			}
		} else {
			synchronized (instanceLock) {
				instanceLock.notifyAll();
			}
		}
	}

	/**
	 * Blocks until init has created the instance; an interrupt is printed and the wait resumes
	 * instead of returning early.
	 */
	public static void waitForInstance() {
		synchronized (instanceLock) {
			while (instance == null)
				try {
					instanceLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Only the first call builds the instance, so a later call with a different localMode has no
	 * effect.
	 */
	static void createInstance(Context context, boolean localMode) {
		if (instance == null) {
			logDebug("policy.client", "init (client)");
			instance = new PolicyClient(context, localMode);
		}
	}

	/**
	 * Returns null unless a policy of type set_final_policy is present; in that case it lists each
	 * app rule's package name, which is an empty list when there are no rules.
	 */
	public static List getFinalPolicyPackages() {
        DevicePolicy policy = PolicyClient.getInstance().getDevicePolicy();
        
        List packages = null;
        if(policy != null && "set_final_policy".equals(policy.getType())) {
          packages = new Vector();
          for(DevicePolicy.AppPolicy app : policy.app_rules) {
                packages.add(app.package_name);
          }
        }
        
        return packages;
	}

	/**
	 * Synchronized on the instance like getDevicePolicy; null arguments become default objects,
	 * and clearing cachedPolicy makes the next getDevicePolicy fetch and parse the policy again.
	 */
	private synchronized void updateSettings(PolicyProperties p,
			PolicySettings s) {
		if (p == null)
			p = new PolicyProperties();

		if (s == null)
			s = new PolicySettings();

		properties = p;
		settings = s;
		cachedPolicy = null;
		appPolicies = null;
	}

	/**
	 * Unregisters the listener when the client is collected; the field is cleared before the call,
	 * so running this a second time does nothing.
	 */
	@Override
	protected final void finalize() {
		if (listener != null) {
			final CSAPolicyManagerListener ml = listener;
			listener = null;
			ml.unregister();
		}
	}

	protected PolicyProperties properties = new PolicyProperties();
	protected PolicySettings settings = new PolicySettings();
	private final Context context;

	public final PolicyProperties getProperties() {
		return properties;
	}

	public final PolicySettings getSettings() {
		return settings;
	}

	ICSAPolicyManager policyManager;

	private static PolicyClient instance;

	private RebindingConnection connection;

	private CSAPolicyManagerListener listener;

	private Object policyLock = new Object();

	private DevicePolicy cachedPolicy = null;

	private Map appPolicies = null;
	
	private boolean localMode = false;

	private static Object instanceLock = new Object();

	static String policyUri = "content://com.dorbeno.mgmt.policy2";
	static String policyAction = "dorbeno.action.POLICY";

	/**
	 * Local mode starts with an empty policy and reads global_props_url from a string resource;
	 * otherwise the manager proxy is built over the content-provider binder and a service
	 * connection is opened with an empty reconnect callback.
	 */
	private PolicyClient(Context context, boolean localMode) {
		this.context = context;
		this.localMode = localMode;
		if(localMode) {
		    cachedPolicy = new DevicePolicy();
		    properties = new PolicyProperties();
		    properties.global_props_url = context.getString(com.dorbeno.mgmt.StringIds2.global_props_url);
		} else {
            policyManager = ICSAPolicyManager.Stub
                    .asInterface(new BinderOverProvider(context, Uri.parse(policyUri)));
            if (this != null) {
                connection = RebindingConnection.create(context,
                        ICSAPolicyManager.class, MgmtUtils.resolveServiceIntent(context,
                                policyAction), new Runnable() {
                            @Override
                            public final void run() {
                            }
                        });
            }
        }
	}

	/**
	 * The remote queries below share one pattern: local mode and a RemoteException both give the
	 * default value, which here is false.
	 */
	public final boolean isInPolicy(String package_name) {
		boolean inPolicy = false;
		try {
			if(localMode) return inPolicy;
			inPolicy = policyManager.isInPolicy(package_name);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return inPolicy;
	}

	public final AppPolicy getAppPolicy(String package_name) {
		AppPolicy p = null;
		try {
			if(localMode) return p;
			String json = policyManager.getAppPolicy(package_name);
			p = (AppPolicy)JsonProvider.deserialize(json,
					AppPolicy.class);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return p;
	}

	public final void setPolicy(DevicePolicy policy) {
		setTextPolicy(policy.toString());
	}

    /**
     * Local mode reports success without sending anything; otherwise a RecheckPolicy message
     * follows the remote call whatever it returns, but is not sent when the call throws.
     */
    private boolean setTextPolicy(String policy) {
        boolean success = false;
        try {
            logDebug("policy.client", "setTextPolicy");
			if(localMode) return true;
            success = policyManager.setTextPolicy(policy);
            recheckPolicy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return success;
    }

	public final void refreshPolicy() {
		try {
			if(localMode) return;
			policyManager.policyRefreshed();
		} catch (RemoteException e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Starts as true, so local mode and a failed call both treat the policy as expired.
	 */
	public final boolean isPolicyExpired() {
		boolean expired = true;
		try {
			if(localMode) return expired;
			expired = policyManager.isPolicyExpired();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return expired;
	}

	/**
	 * Local mode serializes the cached policy; remote mode returns the manager's JSON, or null
	 * when the call fails.
	 */
	public final String getPolicy() {
		String p = null;
		try {
			p = (localMode) ? cachedPolicy.toString() : policyManager.getPolicy();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * Parses the JSON once and reuses the result until updateSettings clears it; the result stays
	 * null while no policy is loaded.
	 */
	public final synchronized DevicePolicy getDevicePolicy() {

		if (cachedPolicy == null && isPolicyLoaded()) {
			cachedPolicy = (DevicePolicy) JsonProvider.deserialize(
					instance.getPolicy(), DevicePolicy.class);
		}

		return cachedPolicy;

	}

	public static PolicyClient getInstance() {
		return instance;
	}

	/**
	 * Returns null in local mode or when the remote call fails, so callers must handle a missing
	 * result.
	 */
	public final PolicyRequirements verifyPolicyCompliance() {
		PolicyRequirements reqs = null;

		try {
			if(localMode) return reqs;
			logDebug("policy.client", "verifyPolicyCompliance. polman=%s", policyManager);
			reqs = policyManager.verifyPolicyCompliance();
		} catch(RemoteException e) {
				logDebugWithThrowable("policy.client",
						"fail to call verifyPolicyCompliance with exception: "
								+ RemoteException.class.getSimpleName(), e);
		}
		return reqs;
	}

    public final void recheckPolicy() {

        MsgHandler.send(context, new RecheckPolicy());

    }

	/**
	 * Reports that login is not allowed (false) in local mode and whenever the remote call fails.
	 */
	public final boolean doesPolicyStatusAllowLogin() {
		boolean policyStatus = false;

		try {
			if(localMode) return policyStatus;
			logDebug("policy.client", "doesPolicyStatusAllowLogin. polman=%s",
					policyManager);
			policyStatus = policyManager.doesPolicyStatusAllowLogin();
		} catch(RemoteException e) {
			logDebugWithThrowable(
					"policy.client",
					"fail to call doesPolicyStatusAllowLogin with exception: "
							+ RemoteException.class.getSimpleName(), e);
		}

		return policyStatus;
	}

	/**
	 * Returns false in local mode or when the remote call fails.
	 */
	public final boolean isFullDevicePasscodeEnabled() {
		boolean policyCompliant = false;

		try {
			if(localMode) return policyCompliant;
			logDebug("policy.client", "isFullDevicePacodeEnabled. polman=%s",
					policyManager);
			policyCompliant = policyManager.isFullDevicePasscodeEnabled();
		} catch(RemoteException e) {
            logDebugWithThrowable(
                    "policy.client",
                            "fail to call isFullDevicePasscodeEnabled with exception: "
                                    + RemoteException.class.getSimpleName(), e);
        }

		return policyCompliant;
	}
	
	/**
	 * Local mode always counts as loaded; in remote mode any exception, not only a
	 * RemoteException, is reported as not loaded.
	 */
	public final boolean isPolicyLoaded() {
		boolean isPolicyLoaded = true;

		try {
			logDebug("policy.client", "isPolicyLoaded. polman=%s", policyManager);
			isPolicyLoaded = (localMode) ? isPolicyLoaded : policyManager.isPolicyLoaded();
		} catch (Exception e) {
			logDebugWithThrowable(
					"policy.client",
					"fail to call isPolicyLoaded with exception: "
							+ RemoteException.class.getSimpleName(), e);
			isPolicyLoaded = false;
		}

		return isPolicyLoaded;		
	}
	
	/**
	 * A null policy or policy type throws inside the try and is caught, so any failure reads as
	 * not final.
	 */
	public final boolean isPolicyFinal() {
		boolean isFinal = false;
		try {
			if(isPolicyLoaded() && getDevicePolicy().getType().equals("set_final_policy"))
				 isFinal = true;
		}catch (Exception e) {
			logDebugWithThrowable(
					"policy.client",
					"fail to call isPolicyFinal",
					 e);
			isFinal = false;
		}
		return isFinal;
	}
}
