/*
 * Exposes layout resource ids: two as fixed integer literals and the remainder as aliases that
 * copy their values from the generated R.layout class.
 */
package com.dorbeno.mgmt;

public final class LayoutIds {
	/**
	 * A literal rather than an R reference, so it does not follow any change in the generated ids.
	 */
	public static final int layoutId1=2130968576;
	public static final int layoutId2=2130968577;
	/**
	 * Named resources, aliases of the R fields of the same name.
	 */
	public static final int acivity_policy = R.layout.acivity_policy;
	/**
	 * Each alias must name a layout present in R.layout, or this class does not compile.
	 */
	public static final int activity_fatal_error = R.layout.activity_fatal_error;
	public static final int activity_install_activity_wrapper = R.layout.activity_install_activity_wrapper;
	public static final int activity_install_updates = R.layout.activity_install_updates;
	public static final int activity_intro = R.layout.activity_intro;
	public static final int activity_legal = R.layout.activity_legal;
	public static final int activity_logout_for_update = R.layout.activity_logout_for_update;
	public static final int activity_mdm_progress = R.layout.activity_mdm_progress;
	public static final int activity_passcode = R.layout.activity_passcode;
	public static final int activity_prov_end = R.layout.activity_prov_end;
	public static final int activity_prov_intro = R.layout.activity_prov_intro;
	public static final int activity_provisioning_intro = R.layout.activity_provisioning_intro;
	public static final int activity_refresh_policy = R.layout.activity_refresh_policy;
	public static final int activity_registration = R.layout.activity_registration;
	public static final int activity_reser_passcode_player = R.layout.activity_reser_passcode_player;
	public static final int activity_reset_passcode = R.layout.activity_reset_passcode;
	public static final int app_details_fragment = R.layout.app_details_fragment;
	public static final int awaiting_install_fragment = R.layout.awaiting_install_fragment;
	public static final int install_prompt_fragment = R.layout.install_prompt_fragment;
	public static final int install_start_fragment = R.layout.install_start_fragment;
	public static final int policy_properties_fragment = R.layout.policy_properties_fragment;
	public static final int policy_properties_row = R.layout.policy_properties_row;
}
