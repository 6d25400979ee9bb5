/*
 * Applies the wifi networks listed in policy properties to the device's WifiManager. getInstance
 * lazily builds a single instance and requires init to have stored an application context first.
 * configureWifi hashes the listed networks and rewrites them only when the hash differs from the
 * one stored in Prefs or when forced. Any existing network with the same SSID is replaced.
 * getWifiConfigs reads the list either from the wifi array or from a single comma-separated
 * string.
 */
package com.dorbeno.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dorbeno.api.CSAWifiConfig;
import com.dorbeno.api.PolicyProperties;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.policy.PolicyClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public final class WifiConfigurationManager {
	private static WifiConfigurationManager instance = null;
	private WifiManager wifiManager;
	private static Context appContext = null;
	private static Object instanceLock = new Object();

	/**
	 * Creation is double-checked under instanceLock; calling this before init throws
	 * RuntimeException.
	 */
	public static WifiConfigurationManager getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					if (appContext == null) {
						throw new RuntimeException(
								"CSAWifiConfigurationManager was not initialized");
					}

					instance = new WifiConfigurationManager(appContext);
				}
			}
		}

		return instance;
	}

	public static void init(Context appCtx) {
		// Only the first context is kept; later calls are ignored.
		if (appContext == null) {
			appContext = appCtx;
		}
	}

	private WifiConfigurationManager(Context ctx) {
		wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	}

	private boolean hasConfiguredNetwork(String ssid) {
		if (wifiManager == null) {
			return false;
		}

		List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();

		if (existingConfigs == null) {
			return false;
		}

		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig != null && existingConfig.SSID != null
					&& existingConfig.SSID.equals("\"" + ssid + "\"")) {
				return true;
			}
		}

		return false;
	}

	public synchronized void configureWifi(PolicyProperties props, boolean force) {
		CsLogger.logDebug("CSAWifiConfigurationManager",
				"configureWifiList");

		// Without Prefs there is nowhere to read or store the last hash, so nothing is applied.
		if (Prefs.getPrefs() == null) {
			return;
		}

		String newConfigHash = computeConfigHash(props);
		if (force || !newConfigHash.equals(Prefs.getWifiConfigHash())) {
			CsLogger.logDebug("CSAWifiConfigurationManager",
					"wifi configuration changed updating");
			CSAWifiConfig[] configs = getWifiConfigs(props);
			for (CSAWifiConfig network : configs) {
				CsLogger.logDebug("CSAWifiConfigurationManager",
						"configureWifi ssid - " + network.ssid);

				String ssid = network.ssid;
				String pass = network.password;

				// Removing first keeps an older entry with the same SSID from remaining beside the
				// new one.
				if (hasConfiguredNetwork(ssid)) {
					removeConfiguredNetwork(ssid);
				}

				WifiConfiguration config = new WifiConfiguration();

				config.SSID = "\"" + ssid + "\"";

				// Only WPA2 and WEP are applied. Any other protocol is logged and that network is
				// skipped, though the hash is still saved.
				if ("WPA2".equals(network.protocol)) {
					config.preSharedKey = "\"" + pass + "\"";
					wifiManager.addNetwork(config);
				} else if ("WEP".equals(network.protocol)) {
					config.wepKeys[0] = "\"" + pass + "\"";
					config.wepTxKeyIndex = 0;
					config.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.NONE);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
					wifiManager.addNetwork(config);
				} else {
					CsLogger.logErrorPlain("CSAWifiConfigurationManager",
							"unknown wifi protocol " + network.protocol);
				}
			}

			// The hash is saved after the loop, so an exception partway through leaves the old
			// hash and the next call tries again.
			Prefs.setWifiConfigHash(newConfigHash);
		}
	}

	private String computeConfigHash(PolicyProperties props) {
		CSAWifiConfig[] configs = getWifiConfigs(props);

		// Sorting by ssid makes the hash independent of the order in which networks appear in the
		// policy.
		Arrays.sort(configs, new SsidComparator(this));

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			for (CSAWifiConfig config : configs) {
				md5.update(config.ssid.getBytes());
				md5.update(config.password.getBytes());
				md5.update(config.protocol.getBytes());
			}

			byte[] hash = md5.digest();
			// The Base64 form of the 16-byte MD5 digest is what Prefs stores and compares.
			return CsUtils.base64Encode(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("unable to get wifi config hash", e);
		}
	}

	private void removeConfiguredNetwork(String ssid) {
		List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();

		if (existingConfigs == null || existingConfigs.size() <= 0) {
			return;
		}

		// Every config with a matching SSID is removed, not only the first.
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
				CsLogger.logDebug("CSAWifiConfigurationManager",
						"removed old configuration for network " + ssid);
				wifiManager.removeNetwork(existingConfig.networkId);
			}
		}
	}

	/**
	 * Returns true when the policy lists no networks, for example when wifi_enabled is false.
	 */
	public boolean isAllWifiConfigured() {
		PolicyProperties props = PolicyClient.getInstance().getProperties();

		CSAWifiConfig[] configs = getWifiConfigs(props);

		for (CSAWifiConfig wcfg : configs) {
			if (!hasConfiguredNetwork(wcfg.ssid)) {
				return false;
			}
		}

		return true;
	}

	public static CSAWifiConfig[] getWifiConfigs(PolicyProperties props) {
		// The wifi array takes precedence; wifi_single is used only when the array is null or
		// empty.
		if (props.wifi_enabled) {
			if (props.wifi != null && props.wifi.length > 0) {
				return props.wifi;
			} else if (!TextUtils.isEmpty(props.wifi_single)) {
				CSAWifiConfig wc = new CSAWifiConfig();

				try {
					// format: protocol,ssid,password
					String[] parts = props.wifi_single.split(",");
					// "WPA2,Office,secret" gives protocol WPA2, ssid Office and password secret.
					// Fewer than three parts throw and end in the empty result, as in
					// "WPA2,Office,", where split drops the trailing empty string.
					wc.protocol = parts[0];
					wc.ssid = parts[1];
					wc.password = parts[2];
					return new CSAWifiConfig[] { wc };
				} catch (Exception ex) {
					CsLogger.logErrorWithThrowable(
							"CSAWifiConfigurationManager",
							"failed deserializing wifi_single", ex);
				}
			}
		}

		return new CSAWifiConfig[] {};
	}
}
