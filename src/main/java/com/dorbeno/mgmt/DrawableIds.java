/*
 * Gives each drawable of the generated R class a field of the same name here, holding the same int
 * id, so other code can name a drawable through this class. Fields sit in ASCII order of their
 * names, upper case before lower case, and hold no state or logic.
 */
package com.dorbeno.mgmt;

/**
 * Ids of the app's drawable resources, under the names the code uses.
 */
public final class DrawableIds {
    /**
     * A field here compiles only while a drawable of that name exists in R.
     */
    public static final int alertIcon = R.drawable.alertIcon;
    public static final int dialog_icon = R.drawable.dialog_icon;
    public static final int emptyCounter = R.drawable.emptyCounter;
    public static final int errorIcon = R.drawable.errorIcon;
    /**
     * The active and inactive look of each of these icons are two separate drawables with two
     * fields; changing one leaves the other as it is.
     */
    public static final int ic_app_installs_active = R.drawable.ic_app_installs_active;
    public static final int ic_app_installs_inactive = R.drawable.ic_app_installs_inactive;
    public static final int ic_google_play_active = R.drawable.ic_google_play_active;
    public static final int ic_google_play_inactive = R.drawable.ic_google_play_inactive;
    public static final int ic_launcher_large = R.drawable.ic_launcher_large;
    public static final int ic_mdm_active = R.drawable.ic_mdm_active;
    public static final int ic_mdm_inactive = R.drawable.ic_mdm_inactive;
    public static final int ic_notification = R.drawable.ic_notification;
    public static final int ic_shortcut_active = R.drawable.ic_shortcut_active;
    public static final int ic_shortcut_inactive = R.drawable.ic_shortcut_inactive;
    public static final int j = R.drawable.j;
    public static final int passcode_invalid = R.drawable.passcode_invalid;
    public static final int passcode_valid = R.drawable.passcode_valid;
    public static final int progressIcon = R.drawable.progressIcon;
    public static final int shortcutIcon = R.drawable.shortcutIcon;
    /**
     * shortcutIcon and shortcutIconActive are likewise two separate drawables.
     */
    public static final int shortcutIconActive = R.drawable.shortcutIconActive;
    public static final int statusBarIcon = R.drawable.statusBarIcon;
    public static final int sync_spinner = R.drawable.sync_spinner;
    public static final int updateIcon = R.drawable.updateIcon;
    public static final int w = R.drawable.w;
    public static final int x = R.drawable.x;
    public static final int y = R.drawable.y;
    public static final int z = R.drawable.z;
}
