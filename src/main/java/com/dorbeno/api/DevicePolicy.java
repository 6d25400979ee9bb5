/*
 * Carries a device policy: version fields, per-app rules, side loads, and nested properties and
 * settings, all created non-null so an empty policy reads without null checks.
 */
package com.dorbeno.api;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class DevicePolicy extends Cmd {
	public static class AppPolicy extends JsonSerializable {

		public int versioncode_target;
		public String version_oper;
		public String package_name;
		public String source;
		public String command;
		public String certificate;
		public String title;
		public String creator;
		public boolean mandatory;
		public String network_access;
		public int seq;
		public String icon_url;
		public boolean system_flag;
		public boolean is_support;

		/**
		 * Compares only against versioncode_target: installed 12 with target 10 gives true,
		 * installed 9 gives false.
		 */
		public boolean versionMatches(int installedVersion) {
			return installedVersion >= versioncode_target;
		}

		@Override
		public String toString() {
			String retVal = "AppPolicy";
			String str = JsonProvider.getInstance().encodeFormatted(this);
			// Strips a comma-led type entry with value AppPolicy from the compact JSON, so the
			// result reads AppPolicy{...} without it.
			str = str
					.replaceFirst(" *, *\"type\" *: *\"AppPolicy\"", "");
			retVal += str;
			return retVal;
		}
	}

	public String policy_name;
	public Date policy_version_date;
	public int policy_version_number;

	public AppPolicy[] app_rules = new AppPolicy[0];

	public Set side_loads = new HashSet();

	public PolicyProperties properties = new PolicyProperties();
	public PolicySettings settings = new PolicySettings();
}
