/*
 * Gives each layout of the generated R class a field of the same name here, holding the same int
 * id, so screens can inflate or set a layout through this class. The fields are kept in ASCII
 * order of their names: capitals first, then lower case, with a capital letter sorting before an
 * underscore (appListItem before app_list_item). Nothing is computed; each value is a copy of its
 * R counterpart, and the class holds no state.
 */
package com.dorbeno.mgmt;

/**
 * Ids of the app's layout resources, under the names the code uses.
 */
public final class LayoutIds2 {
    public static final int D = R.layout.D;
    public static final int F = R.layout.F;
    public static final int H = R.layout.H;
    public static final int Q = R.layout.Q;
    public static final int V = R.layout.V;
    /**
     * activateCsonly and activateCsonlyFragment are two separate layouts, one id each.
     */
    public static final int activateCsonly = R.layout.activateCsonly;
    public static final int activateCsonlyFragment = R.layout.activateCsonlyFragment;
    public static final int activity_splash = R.layout.activity_splash;
    public static final int activity_too_many_apps = R.layout.activity_too_many_apps;
    public static final int activity_uninstall = R.layout.activity_uninstall;
    public static final int activity_uninstall_intro = R.layout.activity_uninstall_intro;
    public static final int activity_validate_policy = R.layout.activity_validate_policy;
    public static final int activity_wait_for_final_policy = R.layout.activity_wait_for_final_policy;
    /**
     * activity_wait_for_root_test and wait_for_root_test, further down, are separate layouts as
     * well.
     */
    public static final int activity_wait_for_root_test = R.layout.activity_wait_for_root_test;
    public static final int activity_workspace_wiped = R.layout.activity_workspace_wiped;
    /**
     * adminLayout, adminWrapperFragment and adminWrapperLayout are three separate layouts; an id
     * taken from the wrong one of these inflates a different view tree.
     */
    public static final int adminLayout = R.layout.adminLayout;
    public static final int adminWrapperFragment = R.layout.adminWrapperFragment;
    public static final int adminWrapperLayout = R.layout.adminWrapperLayout;
    public static final int aj = R.layout.aj;
    public static final int alertFragment = R.layout.alertFragment;
    public static final int alertLayout = R.layout.alertLayout;
    public static final int anyConnectIntroLayout = R.layout.anyConnectIntroLayout;
    public static final int appList = R.layout.appList;
    /**
     * appListItem and app_list_item differ only in spelling, yet point at two distinct layouts;
     * pick by the exact name of the resource.
     */
    public static final int appListItem = R.layout.appListItem;
    public static final int app_list_item = R.layout.app_list_item;
    public static final int av = R.layout.av;
    public static final int ax = R.layout.ax;
    public static final int configurationWizardLayout = R.layout.configurationWizardLayout;
    public static final int customToast = R.layout.customToast;
    public static final int eulaLayout = R.layout.eulaLayout;
    public static final int forgotPasscodeLayout = R.layout.forgotPasscodeLayout;
    public static final int fragment_header = R.layout.fragment_header;
    public static final int fragment_mdm_progress = R.layout.fragment_mdm_progress;
    public static final int fragment_policy_main = R.layout.fragment_policy_main;
    public static final int fragment_prov_loader_intro = R.layout.fragment_prov_loader_intro;
    public static final int fragment_provision_end = R.layout.fragment_provision_end;
    public static final int fragment_provisioning_intro = R.layout.fragment_provisioning_intro;
    public static final int fragment_refresh_policy = R.layout.fragment_refresh_policy;
    public static final int fragment_registration = R.layout.fragment_registration;
    public static final int fragment_reset_device_passcode = R.layout.fragment_reset_device_passcode;
    public static final int fragment_splash = R.layout.fragment_splash;
    public static final int installationsListEntry = R.layout.installationsListEntry;
    public static final int l = R.layout.l;
    public static final int o = R.layout.o;
    /**
     * The three passcode layouts are separate resources with their own ids.
     */
    public static final int passcode_activity = R.layout.passcode_activity;
    public static final int passcode_fragment = R.layout.passcode_fragment;
    public static final int passcode_layout = R.layout.passcode_layout;
    public static final int policyComplianceRow = R.layout.policyComplianceRow;
    public static final int policy_apps_fragment = R.layout.policy_apps_fragment;
    public static final int policy_menu_item = R.layout.policy_menu_item;
    public static final int progress_layout = R.layout.progress_layout;
    public static final int q = R.layout.q;
    public static final int s = R.layout.s;
    public static final int u = R.layout.u;
    /**
     * uninstallFragment and uninstallIntroFragment are distinct from activity_uninstall and
     * activity_uninstall_intro above; each of the four has its own id.
     */
    public static final int uninstallFragment = R.layout.uninstallFragment;
    public static final int uninstallIntroFragment = R.layout.uninstallIntroFragment;
    public static final int wait_for_root_test = R.layout.wait_for_root_test;
    public static final int webview_activity = R.layout.webview_activity;
    /**
     * A field here compiles only while a layout of that name exists in R; renaming a layout file
     * means renaming its field too.
     */
    public static final int workspace_wipe = R.layout.workspace_wipe;
}
