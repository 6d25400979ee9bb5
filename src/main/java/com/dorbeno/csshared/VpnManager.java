package com.dorbeno.csshared;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.dorbeno.api.PolicyProperties;
import com.dorbeno.api.PolicySettings;
import com.dorbeno.policy.CSAPolicyManagerListener;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.MgmtUtils;

public class VpnManager {

	private static final Uri CONTENT_URI = Uri.parse("content://dorbeno.junos.vpn");

	private static Context context;
	static boolean vpnEnabled;
	private static ConnectionState lastState;

	static VpnServiceConnection connection;
	static boolean serviceBound;

	public static void init(Context inContext) {
		// Only the first call registers a listener; later calls, even with a different context, do
		// nothing.
		if (context == null) {
			context = inContext;
			DorbenoLibrary.initContext(inContext);
			new CSAPolicyManagerListener(context) {

				@Override
				protected void onPolicyChanged(PolicyProperties policyProperties, PolicySettings policySettings) {
					vpnEnabled = isJuniperOrPulse(policyProperties);
				}
			};
		}
	}

	public static ConnectionState getState() {
		if (context == null) {
			throw new IllegalStateException("not initialized");
		}

		ConnectionState ret;
		if (!vpnEnabled) {
			ret = ConnectionState.disabled;
		} else {
			ret = ConnectionState.disconnected;

			try {
				Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, "state.get", null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							try {
								// The first column must hold a ConnectionState constant name; an
								// unknown or null string maps to error, while an empty result
								// keeps disconnected.
								ret = ConnectionState.valueOf(cursor.getString(0));
							} catch (Exception e) {
								ret = ConnectionState.error;
							}
						}
					} finally {
						cursor.close();
					}
				}
			} catch (Throwable t) {
				CsLogger.logDebug("jcontainer.client", "getState query", t);
				// A failed query returns early without touching the service binding.
				return ret;
			}

			// stay bound to the service while connected
			if (ret == ConnectionState.connected || ret == ConnectionState.connecting) {
				// The lock keeps concurrent callers from each creating and binding their own
				// connection.
				synchronized (VpnManager.class) {
					if (connection == null) {
						Intent intent = MgmtUtils.resolveServiceIntent(context, "dorbeno.junos.service");
						try {
							connection = new VpnServiceConnection();
							context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
						} catch (Exception e) {
							CsLogger.reportBug(e);
						}
					}
				}
			} else {
				// unbind when not needed
				if (connection != null) {
					try {
						context.unbindService(connection);
					} catch (Exception e) {
						CsLogger.reportBug(e);
					}
					// Cleared here because unbinding brings no onServiceDisconnected callback, so
					// VpnServiceConnection would not reset these fields.
					connection = null;
					serviceBound = false;
				}
			}

			if (ret != lastState) {
				CsLogger.logDebug("jcontainer.client", "getState ret=%s last==%s", ret, lastState);
			}
		}

		return ret;
	}

    public static void setManualState(boolean value)
    {
        if (!vpnEnabled)
        {
            throw new IllegalStateException("manualSetState: vpn disabled");
        }

        ContentResolver resolver = context.getContentResolver();
        // The boolean travels as the selection argument "true" or "false"; the returned cursor
        // carries nothing and is only closed.
        Cursor ret = resolver.query(CONTENT_URI, null, "manual.state", new String[] { String.valueOf(value) }, null);
        if (ret != null)
        {
            ret.close();
        }
    }

    public static void saveCert(String certFilename, String certStr)
    {
        try
        {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(CONTENT_URI, null, "save.cert", new String[] { certFilename, certStr }, null);
            if (cursor != null)
            {
                cursor.close();
            }
        }
        catch (Exception e)
        {
        	// Failures are reported, not rethrown, so callers cannot tell whether the certificate
        	// reached the provider.
        	CsLogger.reportBug(e);
        }
    }

    @SuppressLint("DefaultLocale")
    public static boolean isJuniperOrPulse(PolicyProperties policies) {
		// Case-insensitive substring match: a vpn_type of "PULSE" becomes "pulse" and matches,
		// provided vpn_enabled is set and vpn_host is non-null.
		return policies.vpn_enabled && policies.vpn_host != null &&
				(policies.vpn_type != null && (policies.vpn_type.toLowerCase().contains("juniper") || policies.vpn_type.toLowerCase().contains("pulse")));
	}
}
