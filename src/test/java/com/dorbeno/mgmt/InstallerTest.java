package com.dorbeno.mgmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbeno.api.Msg;
import com.dorbeno.client.PersistedMessageSender;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.install.InstallActivity;
import com.dorbeno.install.InstallActivityWrapper;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.install.TestApk;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.net.AppInitializer;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.net.NetFixture;
import com.dorbeno.net.TaskbarUpdateNotifier;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.service.HandleDownloadsIntentServiceTest;
import com.dorbeno.standin.BackendServer;
import com.dorbeno.standin.SandboxHost;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.GlobalProps;
import com.dorbeno.util.PackageInstallUtils;

import dorbeno.api.downloads.DownloadSandboxStarted;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The installer program: routing, registration, the sandbox's download and install, the hand-over to the sandbox. */
@RunWith(NetFixture.Runner.class)
@Config(application = InstallerTest.App.class)
public class InstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the installer's download stores the sandbox APK. downloaded() creates it empty, and
     * the tests check its bytes after a download and its absence after the hand-over.
     */
    private final File apk = new File(app.getApplicationInfo().dataDir + "/downloads/dl-com.dorbeno.sandbox.apk");
    /**
     * Created by until() when the program first starts DorbenoServerService, and reused for its
     * later starts; null in tests that never reach the network.
     */
    private ServiceController<DorbenoServerService> session;
    /**
     * Set only by tests whose server must outlive the test body, so that endInstallerModes stops
     * it.
     */
    private BackendServer server;
    /** The stand-in server's HTTP port: a free one, which the installer's settings name (register_json, global_props_url). */
    private static int httpPort;

    /** The installer program started afresh (no state left by other programs in this JVM), trusting the stand-in server. */
    public static class App extends InstallerApp {
        /**
         * Resources wrapper built on the first getResources call and returned on every later one.
         */
        private Resources settings;

        @Override
        public void onCreate() {
            try {
                // A fresh port each time the application is created; getResources reads it
                // whenever the two settings are looked up.
                httpPort = freePort();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Clears each listed class's static singleton, and GlobalProps' cached URL and
            // properties, so that super.onCreate builds them anew instead of reusing ones another
            // test created in this JVM.
            for (Class<?> c : new Class<?>[] { DorbenoServerService.class, PolicyClient.class, PackageManagerBase.class,
                    DownloadManager.class, CommandManager.class, PackageInstallUtils.class, PersistedMessageSender.class }) {
                ReflectionHelpers.setStaticField(c, "instance", null);
            }
            ReflectionHelpers.setStaticField(GlobalProps.class, "globalUrl", null);
            ReflectionHelpers.setStaticField(GlobalProps.class, "props", null);
            BackendServer.trustOnThisDevice();
            shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE);   // as at install
            super.onCreate();
        }

        /** The app's resources, with the settings that name the stand-in server at its port. */
        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (settings == null) {
                // Built on the base's assets, metrics and configuration, so lookups other than
                // getString(int) read the same values unchanged.
                settings = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        String value = base.getString(id);
                        // Only these two settings are rewritten, and only their ":8089/" part.
                        // With httpPort 51234, a value containing "localhost:8089/" becomes
                        // "localhost:51234/"; a value without that part passes through as is.
                        return id == R.string.register_json || id == R.string.global_props_url
                                ? value.replace(":8089/", ":" + httpPort + "/") : value;
                    }
                };
            }
            return settings;
        }
    }

    @Before
    public void supportedDevice() {
        // Each test starts as an API 22 ARM device; registrationIsRefusedOnX86 overrides the ABI
        // afterwards.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
    }

    @After
    public void endInstallerModes() {
        // Auto-reconnect is turned off before disconnecting, so the client does not reconnect to
        // the server that is stopped next.
        if (session != null) {
            session.get().getClient().setCanAutoReconnect(false);
            session.get().disconnect();
        }
        if (server != null) {
            server.stop();
        }
        // process-wide: the next test runs the management program
        ReflectionHelpers.setStaticField(DorbenoServerService.class, "installerMode", false);
        ReflectionHelpers.setStaticField(TaskbarUpdateNotifier.class, "csInstallerMode", false);
    }

    @Test
    public void routesToRegistrationUntilTheSandboxIsDownloadedThenToItsInstall() throws Exception {
        assertEquals(RegActivity.class.getName(), route());

        File apk = new File(app.getApplicationInfo().dataDir + "/downloads/dl-com.dorbeno.sandbox.apk");
        downloaded();
        // With the APK present, the unknown-sources setting decides the route: 0 leads to
        // AllowSourcesActivity and 1 to InstallSandboxActivity.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);
        assertEquals(AllowSourcesActivity.class.getName(), route());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
        assertEquals(InstallSandboxActivity.class.getName(), route());
    }

    @Test
    public void registrationShowsTheNetworkErrorThenTheDomainErrorForAnUnknownKey() throws Exception {
        Activity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        TextView error = (TextView) reg.findViewById(R.id.regerror_textview);

        register(reg, "5ABC-DEFG");   // nothing answers at the domain-list URL
        waitFor(error, reg.getString(R.string.e1002_no_network));

        // Started only after the first attempt, so that attempt meets no server. It is a local and
        // not the field, so the finally block has to stop it.
        BackendServer server = BackendServer.start(httpPort, freePort());
        try {
            server.addAccount("5ABC-DEFG", "user@example.com", "space1", "key1");
            // The account holds 5ABC-DEFG, so registering with 9XXX-XXXX is expected to end in the
            // domain-parsing error.
            register(reg, "9XXX-XXXX");
            waitFor(error, reg.getString(R.string.e1012_failed_parsing_domains));
        } finally {
            server.stop();
        }
    }

    @Test
    public void registrationIsRefusedOnX86() {
        // Changed before the activity is built, so its setup sees the x86 ABI.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        Activity reg = Robolectric.buildActivity(RegActivity.class).setup().get();

        assertFalse(reg.findViewById(R.id.register_button).isEnabled());
        assertEquals(reg.getString(R.string.e1015_cpu_x86), ((TextView) reg.findViewById(R.id.regerror_textview)).getText().toString());
    }

    @Test
    public void registrationGetsTheSpaceKeyAndPassesItToTheSandbox() throws Exception {
        server = BackendServer.start(httpPort, freePort());
        server.addAccount(NetFixture.KEY, NetFixture.EMAIL, "space1", "key1");
        register(Robolectric.buildActivity(RegActivity.class).setup().get(), NetFixture.KEY);

        // until() starts the session service that the registration asks for. The broadcast is
        // expected to carry the account's space id and key.
        assertTrue(until(() -> broadcast("dorbeno.intent.REG_SANDBOX") != null));
        assertEquals(NetFixture.EMAIL, server.await("register", 0).get("user_email"));
        assertEquals("space1", broadcast("dorbeno.intent.REG_SANDBOX").getStringExtra("spaceid"));
        assertEquals("key1", broadcast("dorbeno.intent.REG_SANDBOX").getStringExtra("key"));
    }

    @Test
    public void sandboxDownloadIsAnnouncedAndItsCompletionRoutesToTheInstall() throws Exception {
        // A second free port, passed to the server and saved below as the host id "localhost:"
        // plus that port.
        int wss = freePort();
        server = BackendServer.start(httpPort, wss);
        server.addAccount(NetFixture.KEY, NetFixture.EMAIL, "space1", "key1");
        server.serveFile("global.props", ("sideload.prefix=http://localhost:" + httpPort + "/files/\n").getBytes());
        // A test APK for the sandbox's package at version 1. Its bytes are both offered by the
        // server and used to finish the download.
        byte[] sandbox = Files.readAllBytes(TestApk.build(app.getCacheDir(), SandboxHost.PKG, 1).toPath());
        server.offerSandbox(sandbox);
        registered();
        AppInitializer.saveHostId("localhost:" + wss);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
        HandleDownloadsIntentServiceTest.deviceDownloads(app);
        // Listens before the download screen starts, so the announcement is not missed.
        final List<Msg> started = listen(DownloadSandboxStarted.class);
        Robolectric.buildActivity(DownloadNewSandboxActivity.class).setup();

        assertTrue(until(() -> !started.isEmpty()));   // the server's install_app for the sandbox
        // once the global properties are loaded, the sandbox's download is enqueued with the system
        assertTrue(until(() -> CommandManager.getInstance().getByPackage(SandboxHost.PKG) != null
                && CommandManager.getInstance().getByPackage(SandboxHost.PKG).downloadId != 0));
        // Completes the system download with the APK bytes. The program is expected to store
        // exactly those bytes at the apk path and then open the install screen.
        HandleDownloadsIntentServiceTest.finishDownload(app, CommandManager.getInstance().getByPackage(SandboxHost.PKG).downloadId, sandbox);
        assertArrayEquals(sandbox, Files.readAllBytes(apk.toPath()));
        assertTrue(until(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(InstallSandboxActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void allowSourcesOpensSecuritySettingsAndRoutesOnOnceAllowed() throws Exception {
        downloaded();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);
        ActivityController<AllowSourcesActivity> screen = Robolectric.buildActivity(AllowSourcesActivity.class).setup();
        screen.get().findViewById(R.id.sources_button).performClick();
        assertEquals("android.settings.SECURITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
        // The screen is left and re-entered after the setting changes; its check on return is
        // expected to route to the install.
        screen.pause().stop().restart().resume();
        assertEquals(InstallSandboxActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installAsksThePackageInstallerAndHandsTheKeyToTheNewSandbox() throws Exception {
        downloaded();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
        registered();
        Activity screen = Robolectric.buildActivity(InstallSandboxActivity.class).setup().get();
        screen.findViewById(R.id.install_button).performClick();
        // Each step of the install chain is built from the intent the previous step started for
        // result. The install screen starts InstallActivityWrapper, which starts InstallActivity,
        // which starts the system package installer.
        Activity wrapper = Robolectric.buildActivity(InstallActivityWrapper.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        Activity install = Robolectric.buildActivity(InstallActivity.class,
                shadowOf(wrapper).getNextStartedActivityForResult().intent).setup().get();
        Intent installer = shadowOf(install).getNextStartedActivityForResult().intent;
        // The package installer is asked for the downloaded APK as a file URI with the APK MIME
        // type.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.parse("file://" + apk.getPath()), installer.getData());

        SandboxHost.install(app);   // the user confirms the package installer
        // The added-package broadcast is expected to lead to the key being handed over. The query
        // then reads the first column of the first row of the sandbox's key provider.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SandboxHost.PKG)));
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor key = app.getContentResolver().query(Uri.parse("content://com.dorbeno.sandbox/key"), null, null, null, null)) {
            assertTrue(key.moveToFirst());
            assertEquals("key1", key.getString(0));
        }
    }

    @Test
    public void handOverToTheSandboxClearsThePrefsDeletesTheApkAndOpensTheSandbox() throws Exception {
        downloaded();
        registered();
        SandboxHost.install(app);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName(SandboxHost.PKG, "com.dorbeno.sandbox.DelegateActivity"));   // an up-to-date sandbox

        Robolectric.buildActivity(DelegateActivity.class).create();   // installed, not yet registered
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dorbeno.action.MAIN", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(Prefs.getSpaceId());
        assertFalse(apk.exists());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call reports only what this
     * creation started. If nothing was started it returns null, and this throws.
     */
    private String route() {
        Robolectric.buildActivity(DelegateActivity.class).create();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static void register(Activity reg, String key) {
        ((EditText) reg.findViewById(R.id.register_email_edittext)).setText("user@example.com");
        ((EditText) reg.findViewById(R.id.register_edittext)).setText(key);
        ((Button) reg.findViewById(R.id.register_button)).performClick();
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 s, idling the main looper so that text set by
     * background work gets applied. The final assertion reports the text actually shown if it
     * never matched.
     */
    private static void waitFor(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 300 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, view.getText().toString());
    }

    /** The sandbox app's package, where the installer's download stores it. */
    private void downloaded() throws Exception {
        // Creates the downloads directory first, since createNewFile throws without it; an
        // existing file is left as it is.
        apk.getParentFile().mkdirs();
        apk.createNewFile();
    }

    /** The stand-in account's space id and key, as registration stores them. */
    private static void registered() {
        Prefs.setSpaceId("space1");
        Prefs.setSpaceKey("key1");
    }

    /**
     * Returns the first broadcast sent with that action, or null. The shadow keeps the broadcasts
     * sent, so repeated calls find the same intent.
     */
    private Intent broadcast(String action) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    private List<Msg> listen(Class<? extends Msg> type) {
        // A copy-on-write list, so the test can read it while the listener adds to it from another
        // thread.
        final List<Msg> msgs = new CopyOnWriteArrayList<Msg>();
        new MsgRouter(app).register(type, new MsgListener() {
            public void onMessage(Msg msg) {
                msgs.add(msg);
            }
        });
        return msgs;
    }

    /** Runs the main looper and the session service's starts, as the system would, until the condition holds (15 s at most). */
    private boolean until(Callable<Boolean> condition) throws Exception {
        // Each pass takes every queued service start. A start of DorbenoServerService builds the
        // controller once, then runs onStartCommand with the new intent, skipping an intent equal
        // by filterEquals to the one it last ran; any other service start is dropped. The pass
        // then idles the main looper, checks the condition and sleeps 50 ms, giving up with false
        // after 15 s.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() != null && DorbenoServerService.class.getName().equals(started.getComponent().getClassName())
                        && (session == null || !started.filterEquals(session.getIntent()))) {
                    session = (session == null ? Robolectric.buildService(DorbenoServerService.class, started).create() : session)
                            .withIntent(started).startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
