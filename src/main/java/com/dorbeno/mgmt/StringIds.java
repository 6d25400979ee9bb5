/*
 * Exposes string resource ids: two as fixed integer literals and the rest as aliases copied from
 * the generated R.string class.
 */
package com.dorbeno.mgmt;

public final class StringIds {
	/**
	 * A literal rather than an R reference, so it does not track changes to the generated ids.
	 */
	public static final int stringId1=2131296262;
	public static final int stringId2=2131296263;
	/**
	 * Named resources, aliases of the R fields of the same name.
	 */
	public static final int awaiting_install_format = R.string.awaiting_install_format;
	/**
	 * Every alias must name a string present in R.string, or the class fails to compile.
	 */
	public static final int compliance_label = R.string.compliance_label;
	public static final int connection_state_label = R.string.connection_state_label;
	public static final int error_get_domains = R.string.error_get_domains;
	public static final int error_no_matching_domains = R.string.error_no_matching_domains;
	public static final int error_parsing_domains = R.string.error_parsing_domains;
	public static final int error_reporting_level_label = R.string.error_reporting_level_label;
	public static final int install_prompt_format = R.string.install_prompt_format;
	public static final int max_transaction_label = R.string.max_transaction_label;
	public static final int passcode_expiration_label = R.string.passcode_expiration_label;
	public static final int policy_expiration_label = R.string.policy_expiration_label;
	public static final int policy_name_label = R.string.policy_name_label;
	public static final int policy_properties_title = R.string.policy_properties_title;
	public static final int start_install_format = R.string.start_install_format;
	public static final int tab_all_apps = R.string.tab_all_apps;
	public static final int tab_installed_apps = R.string.tab_installed_apps;
	public static final int tab_update_apps = R.string.tab_update_apps;
}
