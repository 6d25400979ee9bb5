/*
 * Drives the management screens through their buttons under Robolectric and checks each job's
 * outcome: the next activity started, whether the screen finishes, and the effect on preferences,
 * the sandbox key provider, device admin state, wifi and packages. Each test first installs a
 * final policy through UiFixture, seeds shadow services or provider rows, then opens a screen with
 * UiFixture.open or a Robolectric controller and clicks views by id. Started activities are read
 * back from the screen's Robolectric shadow, where each read takes the oldest queued start, so
 * assertions consume starts in the order the screen made them. UiFixture.close runs after every
 * test.
 */
package com.dorbeno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.mgmt.R;
import com.dorbeno.install.InstallActivityWrapper;
import com.dorbeno.policy.PolicyFixture;
import com.dorbeno.sandbox.AppList;
import com.dorbeno.ui.frag.ConfigurationWizardFragment;
import com.dorbeno.ui.frag.StatePagerFragmentAdapter;
import com.dorbeno.sandbox.Settings;
import com.dorbeno.standin.SandboxHost;
import com.dorbeno.util.CsUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Scanner;

/** The management screens' own jobs, each from the intent that opens it through its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiFixture.App.class)
public class ScreenJobsTest {

    /**
     * JUnit runs this after each test, also when the test fails.
     */
    @After
    public void close() {
        UiFixture.close();
    }

    /**
     * Opens a screen with an explicit intent naming its own class, the way another screen would
     * start it; the returned type follows the class passed in.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return UiFixture.open(screen, new Intent(UiFixture.app(), screen));
    }

    /**
     * Takes the oldest queued start and returns its class name; when nothing was started, or the
     * intent has no component, this throws NullPointerException, so it is used only where a start
     * is expected.
     */
    private static String next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void resetDevicePasscodeAsksTheDeviceAndGoesOnOnceItIsSet() {
        UiFixture.finalPolicy(new DevicePolicy());
        ComponentName admin = new ComponentName(UiFixture.app(), "com.dorbeno.mgmt.DorbenoDeviceAdminReceiver");
        DevicePolicyManager dpm = (DevicePolicyManager) UiFixture.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin must be active for the expiration set next to count; expiration 0 is the state
        // in which the screen opens on the set-passcode prompt.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setPasswordExpiration(admin, 0);
        // setup() runs create, start, resume and makes the activity visible, so the status text is
        // already filled; the controller is kept to drive pause and resume later.
        ActivityController<ResetDevicePasscodeActivity> controller =
                Robolectric.buildActivity(ResetDevicePasscodeActivity.class).setup();
        Activity screen = controller.get();
        assertEquals(screen.getString(R.string.passcode_set_prompt),
                ((TextView) screen.findViewById(R.id.passcode_status_text)).getText().toString());

        screen.findViewById(R.id.set_passcode_button).performClick();
        // The click starts the system's set-new-password screen for a result, and the passcode
        // screen stays open waiting to come back.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        assertFalse(screen.isFinishing());

        // the user set a password that expires in 30 days, and comes back
        shadowOf(dpm).setPasswordExpiration(admin, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        // The 30L keeps the product in long: 30*24*3600*1000 is 2,592,000,000 ms, past the int
        // maximum of 2,147,483,647. Pause then resume stands for the return from the system
        // screen, after which the screen sees a future expiration, finishes and starts the next
        // one.
        controller.pause().resume();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getNextStartedActivity() != null);
        // The controller is driven to destroy so the activity's lifecycle ends inside the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void logoutForUpdateLogsTheSandboxOutThenGoesOnAndCancelOnlyCloses() {
        UiFixture.finalPolicy(new DevicePolicy());
        ContentValues key = new ContentValues();
        key.put("key", "key1");
        // A key row in the sandbox's content provider makes SandboxServiceClient.hasKey true,
        // which is the state the logout removes.
        UiFixture.app().getContentResolver().insert(Uri.parse("content://com.dorbeno.sandbox/key"), key);
        assertTrue(SandboxServiceClient.hasKey(UiFixture.app()));

        // Two separate screens are opened so each click is checked from the same starting point:
        // the first click must leave the key in place while the screen closes.
        Activity cancelled = open(LogoutForUpdateActivity.class);
        cancelled.findViewById(R.id.bK).performClick();
        // Assertions wait for UiFixture.idle, so work the click posts to the looper, not only what
        // runs inline, is counted.
        UiFixture.idle();
        assertTrue(cancelled.isFinishing());
        assertTrue(SandboxServiceClient.hasKey(UiFixture.app()));

        // A fresh screen for the other button, whose click must remove the key, close the screen
        // and start the next one.
        Activity screen = open(LogoutForUpdateActivity.class);
        screen.findViewById(R.id.bJ).performClick();
        UiFixture.idle();
        assertFalse(SandboxServiceClient.hasKey(UiFixture.app()));
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getNextStartedActivity() != null);
    }

    @Test
    public void wipedWorkspaceNoticeRestartsRoutingOnlyOnceConfirmedOrOpensTheUninstall() {
        UiFixture.finalPolicy(new DevicePolicy());
        // Provisioning starts false so the check after the confirmed click proves that click
        // turned it on.
        Prefs.setProvisioning(false);
        Intent wiped = new Intent("dorbeno.action.WORKSPACE_WIPED");
        Class<? extends Activity> screen = WorkspaceWipedActivity.class;
        // The action is resolved through the package manager rather than trusted, so the test also
        // fails if the manifest stops routing it to WorkspaceWipedActivity.
        assertEquals(screen.getName(), UiFixture.app().getPackageManager().resolveActivity(wiped, 0).activityInfo.name);

        Activity notice = UiFixture.open(screen, wiped);
        notice.findViewById(R.id.uninstall_button).performClick();
        // next() takes the uninstall start off the queue, so the null check further down sees only
        // what the wipe click started.
        assertEquals(UninstallIntroActivity.class.getName(), next(notice));
        notice.findViewById(R.id.wipe_workspace_button).performClick();   // not confirmed: only closes
        assertTrue(notice.isFinishing());
        assertEquals(null, shadowOf(notice).getNextStartedActivity());
        assertFalse(Prefs.isProvisioning());

        // A fresh notice with the confirm box ticked takes the confirmed branch: provisioning is
        // switched on and routing restarts at DelegateActivity2.
        notice = UiFixture.open(screen, wiped);
        ((CheckBox) notice.findViewById(R.id.wipe_confirm_checkbox)).setChecked(true);
        notice.findViewById(R.id.wipe_workspace_button).performClick();
        assertTrue(Prefs.isProvisioning());
        assertEquals(DelegateActivity2.class.getName(), next(notice));
        assertTrue(notice.isFinishing());
    }

    @Test
    public void legalTextsOpenFromTheAboutSettings() throws Exception {
        UiFixture.finalPolicy(new DevicePolicy());
        // The selected_menu extra with aboutMenu opens Settings on its about section, where the
        // preference keyed legal is found.
        Settings about = UiFixture.open(Settings.class,
                new Intent(UiFixture.app(), Settings.class).putExtra("selected_menu", R.id.aboutMenu));
        Preference legal = about.findPreference("legal");
        // The preference's click listener is called directly with the preference itself.
        legal.getOnPreferenceClickListener().onPreferenceClick(legal);
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), opened.getComponent().getClassName());

        // The intent the settings screen started is the one used to open LegalActivity, so any
        // extras it carries reach the screen.
        Activity screen = UiFixture.open(LegalActivity.class, opened);
        // Each text view must hold the whole asset file, read by asset() below.
        assertEquals(asset(screen, "legal/used_libs.txt"), ((TextView) screen.findViewById(R.id.used_libraries_text)).getText().toString());
        assertEquals(asset(screen, "legal/apache_licence.txt"), ((TextView) screen.findViewById(R.id.Apache_Licence_text)).getText().toString());
    }

    @Test
    public void policyViewerListsThePolicyAppsItsPropertiesAndTheComplianceChecks() {
        // Two policy apps, of which only notes is made installed below, which is why the pager's
        // first tab counts two apps and the second one.
        DevicePolicy policy = PolicyFixture.policy(PolicyFixture.rule("com.ex.notes", "add", true, "market"),
                PolicyFixture.rule("com.ex.mail", "add", false, "market"));
        policy.properties.usb_debugging = "block";
        UiFixture.finalPolicy(policy);
        // Blocking USB debugging in the policy while ADB_ENABLED is 1 on the device gives the
        // compliance page a check in conflict.
        android.provider.Settings.Global.putInt(UiFixture.app().getContentResolver(), android.provider.Settings.Global.ADB_ENABLED, 1);
        ComponentName notes = new ComponentName("dorbeno.com.ex.notes", "dorbeno.com.ex.notes.Main");
        // The launcher activity is registered under the package name dorbeno.com.ex.notes with a
        // MAIN and LAUNCHER filter on the action spelled the same way, which is the form in which
        // this screen finds the app installed.
        shadowOf(UiFixture.app().getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter("dorbeno.android.intent.action.MAIN");
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(UiFixture.app().getPackageManager()).addIntentFilterForActivity(notes, launcher);
        PolicyActivity screen = open(PolicyActivity.class);
        ListView menu = (ListView) screen.findViewById(R.id.policy_menu_list);
        // Three menu rows, clicked below by position 0, 1 and 2 for apps, properties and
        // compliance.
        assertEquals(3, menu.getAdapter().getCount());

        // apps: all of the policy's, and those installed
        menu.performItemClick(null, 0, 0);
        UiFixture.idle();
        ViewPager pages = (ViewPager) screen.findViewById(R.id.policy_apps_pager);
        assertEquals(3, pages.getAdapter().getCount());
        StatePagerFragmentAdapter tabs = (StatePagerFragmentAdapter) pages.getAdapter();
        // The tab fragments are taken from the adapter and their list views counted; the third tab
        // is not checked.
        assertEquals(2, ((ListView) tabs.createFragment(0).getView().findViewById(R.id.bo)).getAdapter().getCount());
        assertEquals(1, ((ListView) tabs.createFragment(1).getView().findViewById(R.id.bo)).getAdapter().getCount());
        // turned on this page, the screen comes back with its pages, and the rest goes on there
        Bundle saved = new Bundle();
        // Saving state and rebuilding the activity from the bundle stands for a rotation:
        // setup(saved) hands the bundle to the new instance's create and restore steps.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, saved);
        ActivityController<PolicyActivity> turned = Robolectric.buildActivity(PolicyActivity.class).setup(saved);
        screen = turned.get();
        assertTrue(screen.findViewById(R.id.policy_apps_pager).isShown());
        // From here screen is the rebuilt activity; popping its back stack returns to the menu for
        // the remaining pages.
        screen.getSupportFragmentManager().popBackStackImmediate();

        // properties: the policy's name first
        menu = (ListView) screen.findViewById(R.id.policy_menu_list);
        menu.performItemClick(null, 1, 1);
        UiFixture.idle();
        ListView properties = (ListView) screen.findViewById(R.id.policy_properties_list);
        // The row is built straight from the adapter, so the check does not depend on the ListView
        // having laid out its children.
        View name = properties.getAdapter().getView(0, null, properties);
        assertEquals("test policy", ((TextView) name.findViewById(R.id.policy_property_value)).getText().toString());
        screen.getSupportFragmentManager().popBackStackImmediate();

        // compliance: USB debugging is blocked, and on here
        menu = (ListView) screen.findViewById(R.id.policy_menu_list);
        menu.performItemClick(null, 2, 2);
        UiFixture.idle();
        // The compliance list is reached through the fragment in content_frame, whose listView
        // field is read directly.
        ListView checks = ((AppListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame)).listView;
        assertEquals(4, checks.getAdapter().getCount());
        checks.performItemClick(null, 0, 0);
        // Row 0 is the USB debugging check, whose detail must read as enabled because ADB_ENABLED
        // was set to 1 above.
        View usb = checks.getAdapter().getView(0, null, checks);
        assertEquals(screen.getString(R.string.usbDebuggingLabel), ((TextView) usb.findViewById(R.id.complianceTitle)).getText().toString());
        assertEquals(screen.getString(R.string.stateEnabled), ((TextView) usb.findViewById(R.id.complianceDetailText)).getText().toString());
        // Only the rebuilt activity's controller is driven to destroy here.
        turned.pause().stop().destroy();
    }

    @Test
    public void configurationWizardOpensFromTheAppGridConfiguresWifiAndNeverHoldsUntilTheConfigurationChanges() {
        DevicePolicy policy = new DevicePolicy();
        // The second comma-separated field, Office, is what the wizard row's title shows and the
        // SSID the network gets once set up.
        policy.properties.wifi_single = "WPA2,Office,secret1";
        UiFixture.finalPolicy(policy);
        ContentValues key = new ContentValues();
        key.put("key", "key1");
        UiFixture.app().getContentResolver().insert(Uri.parse("content://com.dorbeno.sandbox/key"), key);
        // lastCheckTime is a static field, so it is set to -1 here and again before the second
        // round, giving both rounds the same starting value.
        ReflectionHelpers.setStaticField(ConfigurationWizardFragment.class, "lastCheckTime", -1L);
        WifiManager wifiManager = (WifiManager) UiFixture.app().getSystemService(Context.WIFI_SERVICE);
        wifiManager.removeNetwork(wifiManager.getConfiguredNetworks().get(0).networkId);   // the user removed it
        Activity grid = open(AppList.class);
        // With the policy's network gone and a sandbox key present, opening the app grid routes to
        // the wizard first.
        assertEquals(ConfigurationWizardActivity.class.getName(), next(grid));

        Activity wizard = open(ConfigurationWizardActivity.class);
        LinearLayout items = (LinearLayout) wizard.findViewById(R.id.z);
        View wifi = items.getChildAt(0);
        assertTrue(wifi.isShown());
        assertTrue(((TextView) wifi.findViewById(R.id.header_title)).getText().toString().contains("Office"));
        assertTrue(wizard.findViewById(R.id.aA).isShown());   // not now / never while items are open
        wifi.findViewById(R.id.header_setup).performClick();
        // WifiManager keeps SSIDs in double quotes, so Office is stored as "Office".
        assertEquals("\"Office\"", wifiManager.getConfiguredNetworks().get(0).SSID);
        assertTrue(wifi.findViewById(R.id.header_configured).isShown());

        wifiManager.removeNetwork(wifiManager.getConfiguredNetworks().get(0).networkId);
        ReflectionHelpers.setStaticField(ConfigurationWizardFragment.class, "lastCheckTime", -1L);
        Intent changed = new Intent("dorbeno.action.CMD").putExtra("cmd", "td_config_changed");
        UiFixture.app().sendBroadcast(changed);   // the configuration as the final policy records it
        UiFixture.idle();
        // The hash is captured after the first broadcast so later reads show whether a broadcast
        // changed it.
        String hash = Prefs.getConfigHash();
        wizard.findViewById(R.id.aO).performClick();   // never
        assertTrue(wizard.isFinishing());
        UiFixture.app().sendBroadcast(changed);
        UiFixture.idle();
        // A repeat broadcast with the same configuration leaves the hash as it was, and the wizard
        // is not asked for again.
        assertEquals(hash, Prefs.getConfigHash());
        assertFalse(ConfigurationWizardFragment.shouldShowWizard(UiFixture.app()));
        // a new Touchdown configuration changes the hash and asks again
        Prefs.getPrefs().putString("last_td_conf_received", "{\"version\":\"2\"}");
        UiFixture.app().sendBroadcast(changed);
        UiFixture.idle();
        assertFalse(hash.equals(Prefs.getConfigHash()));
        assertTrue(ConfigurationWizardFragment.shouldShowWizard(UiFixture.app()));
    }

    @Test
    public void theWizardOffersFinishOnceTheReceivedTouchdownConfigurationIsApplied() {
        UiFixture.finalPolicy(new DevicePolicy());
        // The received and applied configurations hold the same JSON, which is the state in which
        // the wizard shows the view checked below.
        Prefs.getPrefs().putString("last_td_conf_received", "{\"version\":\"2\"}");
        Prefs.getPrefs().putString("last_td_conf_applied", "{\"version\":\"2\"}");
        Activity wizard = open(ConfigurationWizardActivity.class);
        assertTrue(wizard.findViewById(R.id.Y).isShown());   // finish
    }

    @Test
    public void uninstallRemovesTheManagedAppsThenTheSandboxThenItself() {
        // One policy app plus the sandbox package give the two removals checked further down,
        // matching the count of 2 in the summary.
        UiFixture.finalPolicy(PolicyFixture.policy(PolicyFixture.rule("com.ex.notes", "add", true, "market")));
        PackageInfo loader = new PackageInfo();
        loader.packageName = "dorbeno.com.ex.notes";
        loader.applicationInfo = new ApplicationInfo();
        loader.applicationInfo.packageName = loader.packageName;
        // The loaded package must be installed in the shadow package manager for the uninstall to
        // ask for its removal.
        shadowOf(UiFixture.app().getPackageManager()).installPackage(loader);

        Activity intro = open(UninstallIntroActivity.class);
        assertEquals(String.format(intro.getString(R.string.uninstallSummaryFormat), 2),
                ((TextView) intro.findViewById(R.id.uninstallSummaryText)).getText().toString());
        intro.findViewById(R.id.confirmUninstallButton).performClick();
        // The flag is set before the next screen opens; with it still set, a later launch through
        // DelegateActivity2 goes back to the uninstall intro.
        assertTrue(CsUtils.isUninstallFlagSet(UiFixture.app()));
        assertEquals(UninstallIActivity.class.getName(), next(intro));

        Activity uninstall = open(UninstallIActivity.class);
        uninstall.findViewById(R.id.uninstallButton).performClick();
        // Order matters: removed() takes requests oldest first, so the policy app must be asked
        // for before the sandbox.
        removed(uninstall, "dorbeno.com.ex.notes");
        removed(uninstall, SandboxHost.PKG);
        assertTrue(uninstall.isFinishing());

        // the next start goes on with the uninstall: this program removes itself
        Activity launch = open(DelegateActivity2.class);
        assertEquals(UninstallIntroActivity.class.getName(), next(launch));
        // On this pass only the program's own package is left to remove.
        Activity last = open(UninstallIActivity.class);
        assertEquals(Uri.parse("delete:" + UiFixture.app().getPackageName()),
                uninstalled(shadowOf(last).getNextStartedActivityForResult().intent));
    }

    /** The package installer's uninstall screen the fragment asked for removes the package. */
    private static void removed(Activity uninstall, String pkg) {
        // The request is the next for-result start, checked to target the uninstall wrapper with
        // delete: followed by the package.
        Intent asked = shadowOf(uninstall).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse("delete:" + pkg), uninstalled(asked));
        shadowOf(UiFixture.app().getPackageManager()).removePackage(pkg);
        // The package is removed and ACTION_PACKAGE_REMOVED broadcast in that order, as the system
        // would, so the screen moves on to its next removal.
        UiFixture.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        UiFixture.idle();
    }

    private static Uri uninstalled(Intent wrapper) {
        // The removal URI travels as the uri extra of an intent aimed at InstallActivityWrapper,
        // not as the intent's data.
        assertEquals(InstallActivityWrapper.class.getName(), wrapper.getComponent().getClassName());
        return wrapper.getParcelableExtra("uri");
    }

    private static String asset(Activity screen, String name) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token; an empty asset makes next() throw NoSuchElementException.
        try (InputStream in = screen.getAssets().open(name); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }
}
