/*
 * Holds one Wi-Fi network entry; PolicyProperties carries an array of these.
 */
package com.dorbeno.api;

public class CSAWifiConfig extends JsonSerializable {
	public String ssid;
	public String protocol;
	public String password;
}
