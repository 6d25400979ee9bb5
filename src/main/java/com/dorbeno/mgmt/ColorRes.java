package com.dorbeno.mgmt;

/**
 * Ids of the app's colour resources, under the names the code uses.
 */
public final class ColorRes {
    public static final int activeText = R.color.activeText;
    public static final int f = R.color.f;
    public static final int inactiveText = R.color.inactiveText;
    public static final int menu_background = R.color.menu_background;
    public static final int menu_item_selected = R.color.menu_item_selected;
    public static final int policy_apps_background = R.color.policy_apps_background;
    public static final int policy_properties_background = R.color.policy_properties_background;
}
