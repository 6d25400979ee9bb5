/*
 * Holds the tunable values of a device policy, filled from JSON by field name; any field absent
 * from the JSON keeps the default set here. The setVpn_juniper_* methods let alternate JSON keys
 * fill vpn_realm, vpn_role and vpn_save_password, and clone returns a separate instance a caller
 * can change.
 */
package com.dorbeno.api;

public class PolicyProperties extends JsonSerializable implements Cloneable {
	public String libcsvpn_version;
	public String libcellsec_version;
	public String plugin_samsungmdm;
	public String portrait_background;
	public String landscape_background;
	public int passcode_length;
	public int passcode_history;
	public int expiration_days;
	/**
	 * name() yields the enum constant's own name, so both fields default to the string "allow".
	 */
	public String rooted_detection = ViolationAction.allow.name();
	public String usb_debugging = ViolationAction.allow.name();
	public boolean allow_off_market_apps = true;
	public boolean allow_process_debugging = true;
	public int lock_timeout = 240;
	public double policy_expiration_days = 60;
	public int heartbeat_time_sec = 300;
	public int error_reporting_level = 2;
	public boolean android_email_manual_config_allowed = false;
	public boolean android_email_auto_config_enabled = false;
	public String enterprise_eula;
	public int monitor_interval = 100;
	public int require_lowercase;
	public int require_number;
	public int require_special;
	public int require_uppercase;
	public String google_account;
	public int max_tries;

	public String max_tries_action;

	public boolean vpn_enabled = false;
	public String vpn_host;
		public String vpn_type;
		public String vpn_group;
		@Deprecated
		public String vpn_identity;
		@Deprecated
		public String vpn_psk;
		public String vpn_userid;
		public String vpn_realm;
		public String vpn_role;
		public boolean vpn_save_password;
		public boolean vpn_certificate_auth;
		public boolean vpn_verify_certificate;
		public boolean vpn_numeric_password;;
		@Deprecated
		public String sso_customer_id;
		@Deprecated
		public String sso_user;
		@Deprecated
		public String sso_password;

	
		public boolean device_encryption = false;
		public boolean full_device_passcode = false;
		@Deprecated
		public boolean allow_art = false; 

		public int log_max_file_size_kb = 1000;
		public int log_max_file_age_sec = 3600;
		public int log_max_folder_size_kb = 50000;
		public boolean log_crash_auto_upload = true;
		public boolean upload_allow_while_roaming;
		/**
		 * A regular expression matching either "high" or "crash".
		 */
		public String upload_gsm_regex = "high|crash";
		public boolean upload_allow_while_gsm = true;
		public boolean log_compress = false;
		public int log_level =-1;
		public boolean wifi_enabled = true;
		/**
		 * Null unless the JSON supplies an array, so readers must check before iterating.
		 */
		public CSAWifiConfig[] wifi = null;
		public boolean numeric_only = false;
		public boolean auto_enter = false;
		public int retry_skipped_installations_interval = 24;
		public boolean enable_bug_report = true;
		public int crash_count = 3;
		public int crash_period_sec = 20;
		public int crash_grace_time_sec = 60;		
		public String wifi_single;
	    public String global_props_url = "https://config.example/props/global.props";
	    public String global_props_url_debug = "https://config.example/props/global.props-debug";

	public PolicyProperties() {

	}

	/**
	 * Under the usual bean naming, a JSON key vpn_juniper_realm reaches this setter and lands in
	 * vpn_realm; the role and save_password setters below work the same way.
	 */
	public void setVpn_juniper_realm(String mVpnRealm) {
		vpn_realm = mVpnRealm;
	}

	public void setVpn_juniper_role(String mVpnRole) {
		vpn_role = mVpnRole;
	}

	public void setVpn_juniper_save_password(boolean mVpnSavePassword) {
		vpn_save_password = mVpnSavePassword;
	}

	@Override
	public PolicyProperties clone() {
		try {
			// The cast narrows the inherited result; CloneNotSupportedException is checked, so it
			// is rethrown unchecked and callers need not handle it.
			return (PolicyProperties) super.clone();
		} catch (CloneNotSupportedException e) {
			// Should never happen
			throw new RuntimeException(e);
		}
	}

}
