/*
 * Holds server and upload target settings for a device policy; DevicePolicy embeds one, created
 * empty.
 */
package com.dorbeno.api;

import java.util.Date;

public class PolicySettings extends JsonSerializable {
	public String policy_dir;
	public String policy_name;
	public Date policy_version_date;
	public int policy_version_number;
	public String server_name;
	public String username;
	public String change_passcode_uri;

	public String put_bucket;
	public String put_folder;
	public String put_key;
	public String put_user;

	public PolicySettings() {
	}
}
