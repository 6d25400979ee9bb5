/*
 * Opens each provisioning screen the way the flow does on a registered device, and checks which
 * screen it starts next. NetFixture serves as the backend, and UiFixture holds the app, its final
 * policy and the open screens. Each test first sets the stored state the flow would have reached,
 * such as EULA agreement and the app passcode through passcodeSet. It then clicks buttons, sends
 * the messages other components would send, or installs built apks. Where the screen works
 * asynchronously, the test polls with f.until until the screen has moved on.
 */
package com.dorbeno.ui;

import static com.dorbeno.policy.PolicyFixture.policy;
import static com.dorbeno.policy.PolicyFixture.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import dorbeno.api.admin.AdminApproved;
import dorbeno.api.loader.ToggleCsonly;
import dorbeno.api.ui.PolicyReceivedMessage;

import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.InstallActivityWrapper;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.install.PackageStatus;
import com.dorbeno.install.TestApk;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.mdm.MdmInstallerService;
import com.dorbeno.mgmt.InstallationManager;
import com.dorbeno.mgmt.R;
import com.dorbeno.net.NetFixture;
import com.dorbeno.sandbox.AppList;
import com.dorbeno.service.HandleDownloadsIntentServiceTest;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.frag.SplashFragment;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.DownloadCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Vector;

/**
 * The provisioning screens after the final policy, each started as the flow starts it on a
 * registered device, against the stand-in backend, sandbox and MDM plug-in.
 */
@RunWith(NetFixture.Runner.class)
@Config(application = UiFixture.App.class)
public class ProvisioningScreensTest {
    /**
     * Holds the apks the tests build; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NetFixture f;

    @Before
    public void registered() {
        // A fresh NetFixture for each test, already registered, so the screens find a registered
        // device.
        f = new NetFixture().registered();
        // the splash scan found nothing and the intro was shown
        ReflectionHelpers.setStaticField(SplashFragment.class, "installedConflicts", new Vector<String>());
        Prefs.getPrefs().putBoolean("intro_screen_shown", true);
    }

    @After
    public void close() {
        UiFixture.close();
        f.stop();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return UiFixture.open(screen, new Intent(UiFixture.app(), screen));
    }

    /**
     * Takes the next started activity off the screen's shadow, so a second call sees only a later
     * start; returns null when the screen started none.
     */
    private static String next(Activity screen) {
        Intent started = shadowOf(screen).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** The EULA accepted and the app passcode set: the flow is at the compliance checks. */
    private static void passcodeSet(DevicePolicy policy) {
        Prefs.getPrefs().putBoolean("eula_agreed_pref", true);
        Prefs.setUserPasscode("passcode");
        UiFixture.finalPolicy(policy);
    }

    @Test
    public void finalPolicyFromTheBackendOpensTheNextScreen() {
        // serveFile returns the address the backend serves the bytes at, and that address goes
        // into the policy as global_props_url.
        String props = f.server.serveFile("global.props", "a=1".getBytes());
        f.server.setPolicy("{\"policy_name\":\"corp\",\"properties\":{\"global_props_url\":\"" + props + "\"}}");
        Activity screen = open(WaitForFinalPolicyActivity.class);
        // The session runs only after the screen is open, so the screen is already waiting when
        // the final policy arrives.
        f.session();
        // f.until polls the condition, and the test fails if the condition never holds.
        assertTrue(f.until(() -> screen.isFinishing()));
        assertEquals(EulaActivity.class.getName(), next(screen));
    }

    @Test
    public void eulaShowsThePolicyTextAndAcceptStoresTheAgreement() {
        DevicePolicy policy = new DevicePolicy();
        policy.properties.enterprise_eula = "Company terms.";
        UiFixture.finalPolicy(policy);
        Activity screen = open(EulaActivity.class);
        // R.id.U is expected to show enterprise_eula word for word.
        assertEquals("Company terms.", ((TextView) screen.findViewById(R.id.U)).getText().toString());
        View accept = screen.findViewById(R.id.T);
        // Accept stays disabled until the R.id.d checkbox is checked.
        assertFalse(accept.isEnabled());
        ((CheckBox) screen.findViewById(R.id.d)).setChecked(true);
        accept.performClick();
        assertTrue(Prefs.getPrefs().getBoolean("eula_agreed_pref", false));
        assertEquals(PasscodeActivity.class.getName(), next(screen));
    }

    @Test
    public void failingCheckOpensItsSettingsAndOnceCompliantTheFlowGoesOn() {
        DevicePolicy policy = new DevicePolicy();
        // Blocking USB debugging while ADB_ENABLED is 1 makes this check fail, so the screen
        // offers its settings.
        policy.properties.usb_debugging = "block";
        Settings.Global.putInt(UiFixture.app().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        passcodeSet(policy);
        // Built through a controller rather than open, so the test can pause and resume it, which
        // makes the screen run its check again.
        ActivityController<ValidatePolicyActivity> controller =
                Robolectric.buildActivity(ValidatePolicyActivity.class).setup();
        Activity screen = controller.get();
        // R.id.bF is expected to open the developer settings, where USB debugging is turned off.
        screen.findViewById(R.id.bF).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        Settings.Global.putInt(UiFixture.app().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        // With ADB off, the resume finds the device compliant and moves on to the end screen.
        controller.pause().resume();
        assertEquals(ProvisionEndActivity.class.getName(), next(screen));
        // Runs the activity through to destroy, since this controller is the test's own and not
        // UiFixture's.
        controller.pause().stop().destroy();
    }

    @Test
    public void rootTestWaitsForTheSandboxThenValidatesThePolicy() {
        UiFixture.finalPolicy(new DevicePolicy());
        Activity screen = open(WaitForRootTestActivity.class);
        // Once the sandbox used in these tests has answered, the screen is expected to finish
        // without any input.
        assertTrue(f.until(() -> screen.isFinishing()));
        assertEquals(ValidatePolicyActivity.class.getName(), next(screen));
    }

    @Test
    public void provisioningIntroCountsTheInstallsAndContinueStoresItWasShown() {
        // One mandatory market rule, so the store entry's counter is expected to read 1.
        passcodeSet(policy(rule("com.ex.notes", "add", true, "market")));
        Activity screen = open(ProvisioningIntroActivity.class);
        TextView play = (TextView) screen.findViewById(R.id.google_play_entry).findViewById(R.id.counter);
        assertEquals("1", play.getText().toString());
        screen.findViewById(R.id.continue_button).performClick();
        assertTrue(Prefs.getPrefs().getBoolean("pref_prov_intro_shown", false));
        assertEquals(GooglePlayInstallWrapperActivity.class.getName(), next(screen));
    }

    @Test
    public void googlePlayInstallOpensTheStoreAndTheAddedPackageEndsIt() throws Exception {
        passcodeSet(policy(rule("com.ex.notes", "add", true, "market")));
        Prefs.getPrefs().putBoolean("pref_prov_intro_shown", true);
        InstallationManager.createInstance(UiFixture.app());   // as the flow does before it opens the screen
        Activity screen = open(GooglePlayInstallWrapperActivity.class);
        screen.findViewById(R.id.start_install_button).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        // The started intent carries the store's details address for com.ex.notes as its uri
        // extra.
        assertEquals(Uri.parse("market://details?id=com.ex.notes"), store.getParcelableExtra("uri"));

        // the user installs it from the store
        TestApk.install(UiFixture.app(), TestApk.build(tmp.getRoot(), "com.ex.notes", 1));
        // Runs the queued work so the screen sees the added package before next is read.
        UiFixture.idle();
        // done: on to the app's shortcut install
        assertEquals(ProvLoaderIntroActivity.class.getName(), next(screen));
    }

    @Test
    public void whenTheStoreCountdownRunsOutSkipStoresTheSkipAndMovesOn() {
        passcodeSet(policy(rule("com.ex.notes", "add", true, "market")));
        Prefs.getPrefs().putBoolean("pref_prov_intro_shown", true);
        InstallationManager.createInstance(UiFixture.app());
        Activity screen = open(GooglePlayInstallWrapperActivity.class);
        screen.findViewById(R.id.start_install_button).performClick();
        ReflectionHelpers.setField(InstallationManager.getInstance(), "countdown", 0);   // the 90 s are up at the next tick
        // The skip button shows only after the countdown has run out, so the test polls for it.
        assertTrue(f.until(() -> screen.findViewById(R.id.details_skip_button) != null));
        screen.findViewById(R.id.details_skip_button).performClick();
        // Skipping marks the package AppSkipped and moves on to the end screen.
        assertEquals(AppState.AppSkipped, CSAAppManager.getAppInfo("com.ex.notes").state);
        assertEquals(ProvisionEndActivity.class.getName(), next(screen));
    }

    @Test
    public void mdmAdminIsAskedForThePluginAndItsApprovalMovesOn() throws Exception {
        DevicePolicy policy = new DevicePolicy();
        // The plug-in version in the policy matches the one installed next, so the screen finds
        // the plug-in it asks for.
        policy.properties.plugin_samsungmdm = "7";
        UiFixture.installMdmPlugin(tmp.newFolder(), "7");
        passcodeSet(policy);
        Activity wrapper = open(AdminWrapperActivity.class);
        // The wrapper starts AdminActivity for a result, and the test opens that screen itself
        // from the same intent.
        ShadowActivity.IntentForResult asked = shadowOf(wrapper).getNextStartedActivityForResult();
        assertEquals(AdminActivity.class.getName(), asked.intent.getComponent().getClassName());

        Activity admin = UiFixture.open(AdminActivity.class, asked.intent);
        admin.findViewById(R.id.activateButtonId).performClick();
        // The activate button is expected to ask the system to add the plug-in's admin receiver.
        Intent request = shadowOf(admin).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(new ComponentName(UiFixture.MDM_PLUGIN, "com.dorbeno.mdm.DorbenoDeviceAdminReceiver"),
                request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // the plug-in announces the approval
        AdminApproved approved = new AdminApproved();
        approved.enabled = true;
        MsgHandler.send(UiFixture.app(), approved);
        assertTrue(f.until(() -> admin.isFinishing()));
        // Robolectric does not pass results between activities, so the admin screen's result code
        // is handed to the wrapper by hand.
        shadowOf(wrapper).callOnActivityResult(asked.requestCode, shadowOf(admin).getResultCode(), null);
        assertEquals(ProvisionEndActivity.class.getName(), next(wrapper));
    }

    @Test
    public void mdmProgressInstallsAndRemovesLoadersThroughThePluginAndMovesOn() throws Exception {
        // com.ex.mail must be added; com.ex.gone is optional, and only its loader is installed,
        // which the installer is expected to remove.
        DevicePolicy policy = policy(rule("com.ex.mail", "add", true, "market"), rule("com.ex.gone", "optional", false, "market"));
        policy.properties.plugin_samsungmdm = "7";
        UiFixture.installMdmPlugin(tmp.newFolder(), "7");
        TestApk.install(UiFixture.app(), TestApk.build(tmp.newFolder(), "com.ex.mail", 1));
        TestApk.install(UiFixture.app(), TestApk.loader(tmp.newFolder(), "com.ex.gone"));   // its app was removed
        passcodeSet(policy);
        // the mail app's loader was downloaded
        File loader = TestApk.loader(tmp.newFolder(), "com.ex.mail");
        CommandManager.getInstance().saveCommand(new DownloadCommand("dorbeno.com.ex.mail", "file://" + loader.getPath(),
                "http://localhost/mail.apk", "Mail", null, null, null, true), true);
        Activity screen = open(MdmProgressActivity.class);
        // the system runs the installer service the screen started
        Intent started;
        // The screen may start other services first, so those are skipped until the installer's
        // start intent turns up.
        do {
            started = shadowOf(UiFixture.app()).getNextStartedService();
        } while (!MdmInstallerService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric runs no started service on its own, so the installer is built from that
        // intent and its work is run once.
        IntentServiceController<MdmInstallerService> installer =
                Robolectric.buildIntentService(MdmInstallerService.class, started).create().handleIntent();
        // Lets the screen react to what the installer did before the statuses are read.
        UiFixture.idle();
        assertEquals(PackageStatus.OkInSandbox, PackageManagerBase.get().getStatus("com.ex.mail"));
        assertEquals(PackageStatus.NotInstalled, PackageManagerBase.get().getStatus("com.ex.gone"));
        assertEquals(ProvisionEndActivity.class.getName(), next(screen));
        // the service ends: its "finished" notification shows for 3 seconds while the main thread goes on
        installer.destroy();
        NotificationManager notifications = (NotificationManager) UiFixture.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A nonzero icon shows that notification 123 is still there right after destroy.
        assertNotEquals(0, shadowOf(notifications).getNotification(123).icon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of main looper time, the notification has been removed.
        assertNull(shadowOf(notifications).getNotification(123));
    }

    @Test
    public void loaderIntroInstallsTheReadyDownload() throws Exception {
        passcodeSet(policy(rule("com.ex.corp", "add", true, "enterprise")));
        File apk = TestApk.build(tmp.getRoot(), "com.ex.corp", 1);
        // its download finished
        CommandManager.getInstance().saveCommand(new DownloadCommand("com.ex.corp", "file://" + apk.getPath(),
                "http://localhost/corp.apk", "Corp", null, null, null, true), true);
        Activity screen = open(ProvLoaderIntroActivity.class);
        // With the download's file in place, the install button hands the apk to
        // InstallActivityWrapper for a result.
        screen.findViewById(R.id.install_button).performClick();
        Intent install = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(InstallActivityWrapper.class.getName(), install.getComponent().getClassName());
        // The expected uri uses the canonical path, while the command was saved with getPath.
        assertEquals(Uri.parse("file://" + apk.getCanonicalPath()), install.getParcelableExtra("uri"));
    }

    @Test
    public void loaderIntroMovesPastAnAppDownloadedIntoTheSandboxToItsLoaderThenOn() throws Exception {
        passcodeSet(policy(rule("com.ex.corp", "add", true, "enterprise")));
        // Sent before the screen opens, the way the session would announce it.
        PolicyReceivedMessage announced = new PolicyReceivedMessage();   // as the session announces a final policy
        announced.isFianlPolicy = true;
        MsgHandler.send(UiFixture.app(), announced);
        CommandManager.getInstance().enqueue(new DownloadCommand("com.ex.corp", "http://localhost/corp.apk",
                "http://localhost/corp.apk", "Corp", null, null, null, true));
        Activity screen = open(ProvLoaderIntroActivity.class);
        // A nonzero downloadId shows the download request was made; finishDownload then completes
        // that id with the built apk's bytes.
        assertTrue(f.until(() -> CommandManager.getInstance().getByPackage("com.ex.corp").downloadId != 0));
        HandleDownloadsIntentServiceTest.finishDownload(UiFixture.app(), CommandManager.getInstance().getByPackage("com.ex.corp").downloadId,
                Files.readAllBytes(TestApk.build(tmp.getRoot(), "com.ex.corp", 1).toPath()));
        // in the sandbox: on to its loader, which the backend made for the app's hash
        assertTrue(f.until(() -> SideLoadManager.findApkPath("com.ex.corp") != null));
        // The hash the app is known by; the loader is built with it so that it matches the app in
        // the sandbox.
        String hash = PackageManagerBase.get().getPackageInfo("com.ex.corp", true).m_hash;
        File loader = TestApk.build(tmp.newFolder(), "dorbeno.com.ex.corp", 1, hash);
        CommandManager.getInstance().saveCommand(new DownloadCommand("dorbeno.com.ex.corp", "file://" + loader,
                "http://localhost/loader.apk", "Corp", null, null, null, true), true);
        View install = screen.findViewById(R.id.install_button);
        // The test waits for the screen to enable install after the loader command is saved.
        assertTrue(f.until(() -> install.isEnabled()));
        install.performClick();
        // The install request names the loader package through the pkgname extra.
        assertEquals("dorbeno.com.ex.corp", shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("pkgname"));

        TestApk.install(UiFixture.app(), loader);   // the user installs it
        // Once the loader package is installed, the screen is expected to finish.
        assertTrue(f.until(() -> screen.isFinishing()));
    }

    @Test
    public void activateCsonlyAsksTheSandboxToTurnItOn() {
        UiFixture.finalPolicy(new DevicePolicy());
        // Listening starts before the screen opens, so a message sent as soon as it opens is not
        // lost.
        f.listen(ToggleCsonly.class);
        open(ActivateCsonlyActivity.class);
        // awaitMsg returns the ToggleCsonly that was caught, and that message must ask for csonly
        // on.
        assertTrue(f.awaitMsg(ToggleCsonly.class).csonlyOn);
    }

    @Test
    public void provisionEndContinueStoresItWasShownAndOpensTheAppGrid() {
        passcodeSet(new DevicePolicy());
        Activity screen = open(ProvisionEndActivity.class);
        screen.findViewById(R.id.continue_button).performClick();
        assertTrue(Prefs.getPrefs().getBoolean("provisioning_end_screen_shown", false));
        assertEquals(AppList.class.getName(), next(screen));
    }
}
