/*
 * Orders wifi configs by ssid with case-sensitive String.compareTo, which lets computeConfigHash
 * see them in a stable order; each ssid must be non-null.
 */
package com.dorbeno.util;

import com.dorbeno.api.CSAWifiConfig;

import java.util.Comparator;

final class SsidComparator implements Comparator {
	final WifiConfigurationManager manager;

	SsidComparator(WifiConfigurationManager manager) {
		this.manager = manager;
	}

	@Override
	public final int compare(Object first, Object second) {
		CSAWifiConfig firstWifiConfig = (CSAWifiConfig) first;
		CSAWifiConfig secondWifiConfig = (CSAWifiConfig) second;
		return firstWifiConfig.ssid.compareTo(secondWifiConfig.ssid);
	}
}
