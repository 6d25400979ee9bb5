/*
 * Drives the sandbox's launcher screens against Robolectric's package manager: the app grid with
 * its options menu, the home-screen shortcut picker and the settings screens. Setup stores a key
 * through the sandbox provider, applies a one-app policy through the policy client and registers
 * two workspace activities answering the prefixed MAIN action, so each test starts from a
 * logged-in user with a known policy. The tests build activities, act on their views, menus and
 * preferences, and check the intents started and the prefs written.
 */
package com.dorbeno.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.mgmt.R;
import com.dorbeno.net.NetFixture;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyFixture;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.AlertActivity;
import com.dorbeno.ui.PolicyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The workspace app grid, its shortcuts and its settings, for a user logged in to the sandbox. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NetFixture.App.class)
public class WorkspaceScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedInWithPolicy() {
        ContentValues key = new ContentValues();
        key.put("key", "key1");
        // Inserting a key row through the sandbox provider is how this setup logs the user in.
        app.getContentResolver().insert(Uri.parse("content://com.dorbeno.sandbox/key"), key);
        // One mandatory market rule for the notes app; the settings test reads this policy's name,
        // and the alerts menu reacts to this app's state.
        PolicyClient.getInstance().setPolicy(PolicyFixture.policy(PolicyFixture.rule("com.ex.notes", "add", true, "market")));
        shadowOf(Looper.getMainLooper()).idle();
        // Workspace apps live under the prefixed package name and are found through the prefixed
        // MAIN action with the launcher category, not the platform's.
        workspaceApp("dorbeno.com.ex.notes", "Notes", "Main");
        workspaceApp("dorbeno.com.ex.mail", "Exampleco Mail", "Main");
    }

    @Test
    public void appGridShowsTheWorkspaceAppsAndItsMenuActs() throws Exception {
        // A third entry registered like the others, which the grid still leaves out: the count
        // stays two.
        workspaceApp("dorbeno.com.google.android.handsfree", "Hands free", "HandsFreeLauncherActivity");
        AppList list = Robolectric.buildActivity(AppList.class).setup().get();
        GridView grid = (GridView) list.findViewById(R.id.appGrid);
        assertEquals(2, grid.getAdapter().getCount());
        // Mail sits at position 0 and Notes at 1, and the mail cell shows Mail rather than the
        // app's full registered label.
        assertEquals("Mail", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
        assertEquals("Notes", ((TextView) grid.getAdapter().getView(1, null, grid)).getText().toString());
        // Clicking position 1 must start an activity in the notes package.
        grid.performItemClick(null, 1, 1);
        assertEquals("dorbeno.com.ex.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // the options menu as the action bar builds it
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        // Create then prepare, in the action bar's order; the alerts item's visibility comes from
        // prepare, so it is called again after the state change.
        list.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menuAlerts).isVisible());
        // An install failure for the policy's mandatory app makes the alerts item show on the next
        // prepare.
        CSAAppManager.setPackageState("com.ex.notes", AppState.InstallFailed);
        list.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menuAlerts).isVisible());
        menu.performIdentifierAction(R.id.menuAlerts, 0);
        assertEquals(AlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        menu.performIdentifierAction(R.id.settingsMenu, 0);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        // The menu id travels as the selected_menu extra, the same extra the settings helper below
        // uses to pick a screen.
        assertEquals(R.id.settingsMenu, settings.getIntExtra("selected_menu", 0));

        menu.performIdentifierAction(R.id.menuLock, 0);
        // Locking completes off the main thread, so the loop idles the main looper every 20 ms
        // until the activity finishes, for at most 750 rounds, about 15 seconds.
        for (int i = 0; i < 750 && !list.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Once finished, the sandbox reports itself locked and a home intent was started.
        assertTrue(SandboxServiceClient.isSandboxLocked(app));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void homeScreenGetsAShortcutForTheAppPicked() {
        // Started for a create-shortcut request, ShortcutActivity first asks for an app through a
        // picker started for result.
        ShortcutActivity shortcuts = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(shortcuts).getNextStartedActivityForResult();
        // The picker is built from the intent the shortcut activity sent, and its result is handed
        // back by hand, as Robolectric does not pass results between activities.
        Activity picker = Robolectric.buildActivity(ShortcutActivity.StaticAppList.class, pick.intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.appGrid);
        // Position 0 is the mail app, first in the grid order seen above.
        grid.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        shortcuts.onActivityResult(pick.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(shortcuts).getResultCode());
        Intent shortcut = shadowOf(shortcuts).getResultIntent();
        // The shortcut launches the mail activity by the prefixed MAIN action and its component,
        // and carries the full label and an icon.
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("dorbeno.android.intent.action.MAIN", launch.getAction());
        assertEquals(new ComponentName("dorbeno.com.ex.mail", "dorbeno.com.ex.mail.Main"), launch.getComponent());
        assertEquals("Exampleco Mail", shortcut.getCharSequenceExtra(Intent.EXTRA_SHORTCUT_NAME).toString());
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        assertTrue(shortcuts.isFinishing());
    }

    @Test
    public void settingsShowAccountAndPolicyStatusAndTheTogglesStoreTheirPrefs() {
        Prefs.setLastUpdate(1700000000000L);   // 2023-11-14, the policy lasts 60 days
        Settings status = settings(R.id.policyStatusMenu);
        assertEquals("test policy", status.findPreference("policyname").getSummary());
        // The expiration summary is the last update plus the policy's 60 days, formatted
        // month-day-year.
        assertEquals("01-13-2024", status.findPreference("policy_expiration_date").getSummary());
        // Opening the policy status screen also starts PolicyActivity.
        assertEquals(PolicyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Settings main = settings(R.id.settingsMenu);
        Preference lockTimeout = main.findPreference(main.getString(R.string.lockTimeoutKey));
        assertFalse(main.onPreferenceChange(lockTimeout, "5"));   // the policy allows up to 4 minutes
        assertTrue(main.onPreferenceChange(lockTimeout, "3"));
        // Accepted minutes are stored in milliseconds: 3 × 60 000 = 180 000.
        assertEquals(180000L, (long) Prefs.getLockTimeout());

        // The retry entry must clear this flag and close the account screen.
        Prefs.getPrefs().putBoolean("mdm_failure", true);
        Settings account = settings(R.id.accountMenu);
        click(account.findPreference("retry_auto_installer"));
        assertFalse(Prefs.getPrefs().getBoolean("mdm_failure", true));
        assertTrue(account.isFinishing());

        Settings developer = settings(R.id.developerMenu);
        Preference debug = developer.findPreference("set_debug_mode");
        // Before the click the summary reads as enabled; one click stores log level 1 and switches
        // to the disabled message.
        assertEquals(developer.getString(R.string.debugModeEnabledMessage), debug.getSummary());
        click(debug);
        assertEquals(1, Prefs.getPrefs().getInt("log_level", -1));
        assertEquals(developer.getString(R.string.debugModeDisabledMessage), debug.getSummary());
        click(developer.findPreference("enable_autoreconnect"));
        // The read defaults to true, so false proves the click wrote the pref.
        assertFalse(Prefs.getPrefs().getBoolean("auto_recon_enabled", true));
    }

    /**
     * Opens Settings on the screen picked by the selected_menu extra.
     */
    private Settings settings(int menu) {
        Intent intent = new Intent(app, Settings.class).putExtra("selected_menu", menu);
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    private static void click(Preference preference) {
        // Calls the preference's click listener directly; throws if the screen set none.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private void workspaceApp(String pkg, String label, String activity) {
        // Registers pkg.activity with the given label and a filter for the prefixed MAIN action in
        // the launcher category, the way the grid and the picker find workspace apps.
        ComponentName name = new ComponentName(pkg, pkg + "." + activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter("dorbeno.android.intent.action.MAIN");
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }
}
