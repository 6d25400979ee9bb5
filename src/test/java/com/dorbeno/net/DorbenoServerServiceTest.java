package com.dorbeno.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.CalcPackageInfoIntentService;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.install.TestApk;
import com.dorbeno.standin.VpnApp;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.service.HandleDownloadsIntentServiceTest;
import com.dorbeno.ui.DelegateActivity2;
import com.dorbeno.ui.ForgotPasscodeActivity;
import com.dorbeno.util.CommandManager;

import dorbeno.api.sandbox.SandboxAdminLock;
import dorbeno.api.ui.PolicyReceivedMessage;
import dorbeno.api.ui.RegistrationUiUpdateMessage;
import dorbeno.api.ui.SpaceKeyRecievedMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(NetFixture.Runner.class)
@Config(application = NetFixture.App.class)
public class DorbenoServerServiceTest {
    /**
     * A final policy named corp with error_reporting_level 3, an enterprise rule for com.ex.corp
     * and a rule with no source for com.ex.mail. The upload tests wait for level 3 before asking
     * for logs.
     */
    private static final String POLICY = "{\"policy_name\":\"corp\",\"properties\":{\"error_reporting_level\":3},"
            + "\"app_rules\":[{\"package_name\":\"com.ex.corp\",\"command\":\"add\",\"source\":\"enterprise\"},"
            + "{\"package_name\":\"com.ex.mail\",\"command\":\"add\"}]}";
    private NetFixture f;

    @Before
    public void setUp() {
        f = new NetFixture();
    }

    @After
    public void tearDown() {
        // Null when the fixture's constructor failed, so teardown does not throw a second error.
        if (f != null) {
            f.stop();
        }
    }

    @Test
    public void registersWithKeyAndEmail() {
        // Listens before starting, so the replies to both registrations are caught.
        f.listen(SpaceKeyRecievedMessage.class, RegistrationUiUpdateMessage.class);
        // 9XXX-XXXX is not the fixture's key: the server still receives it as reg_key, and the
        // program reports bad_reg_code. The second start, with the fixture's key, stores space1
        // and key1 and confirms them to the server.
        DorbenoServerService.startWithCredentials(f.app, f.host, NetFixture.EMAIL, "9XXX-XXXX");
        f.start();
        assertEquals("9XXX-XXXX", f.await("register").get("reg_key"));
        assertEquals("bad_reg_code", f.awaitMsg(RegistrationUiUpdateMessage.class).message);

        DorbenoServerService.startWithCredentials(f.app, f.host, NetFixture.EMAIL, NetFixture.KEY);
        f.start();
        assertEquals(NetFixture.EMAIL, f.await("register").get("user_email"));
        assertEquals("space1", f.awaitMsg(SpaceKeyRecievedMessage.class).spaceid);
        assertEquals("space1", Prefs.getSpaceId());
        assertEquals("key1", Prefs.getPassword());
        assertEquals("space1", f.await("space_key_set").get("id"));
        assertEquals("5.1", f.await("device_info").get("os_version"));
    }

    @Test
    public void authenticatesAndReconnectsWhenTheBackendComesBack() {
        // The program authenticates with the stored space id as username and the key as password.
        f.registered().start();
        Map<String, Object> auth = f.await("authenticate");
        assertEquals("space1", auth.get("username"));
        assertEquals("key1", auth.get("password"));
        assertNotNull(f.await("device_info"));

        f.restartServer();
        assertEquals("space1", f.server.await("authenticate", 60000).get("username"));   // after the back-off
        assertNotNull(f.await("device_info"));
    }

    @Test
    public void finalPolicyIsStoredAndReported() {
        f.listen(PolicyReceivedMessage.class);
        f.session().policy(POLICY);
        assertNotNull(f.await("apps_and_loaders"));
        // Only PolicyReceivedMessage is listened for, so each collected message can be cast to it;
        // the wait ends once one marks the policy as final.
        assertTrue(f.until(() -> f.msgs.stream().anyMatch(m -> ((PolicyReceivedMessage) m).isFianlPolicy)));
        assertTrue(PolicyClient.getInstance().isPolicyFinal());
        assertEquals("corp", PolicyClient.getInstance().getDevicePolicy().policy_name);
    }

    @Test
    public void serverInstallIsDownloadedAndInstalledAppsAreReported() throws Exception {
        // Waits for the apps report that follows the policy before pushing the install command.
        f.session().policy(POLICY);
        f.await("apps_and_loaders");
        File apk = TestApk.build(f.app.getCacheDir(), "com.ex.mail", 3);
        String url = f.server.serveFile("corp.apk", Files.readAllBytes(apk.toPath()));
        f.server.push("{\"type\":\"install_app\",\"package_name\":\"com.ex.corp\",\"uri\":\"" + url + "\"}");
        // The command gets an entry in CommandManager. Its download id becomes non-zero once the
        // download is enqueued with the system DownloadManager, whose request must point at the
        // served URL.
        assertTrue(f.until(() -> CommandManager.getInstance().getByPackage("com.ex.corp") != null
                && CommandManager.getInstance().getByPackage("com.ex.corp").downloadId != 0));
        long id = CommandManager.getInstance().getByPackage("com.ex.corp").downloadId;
        android.app.DownloadManager system = DownloadManager.getInstance().getSystemManager();
        assertEquals(url, shadowOf(shadowOf(system).getRequest(id)).getUri().toString());

        // a policy app is installed (side-loaded ones are read from the sandbox's data dir)
        TestApk.install(f.app, apk);
        // The report names the APK's own package and version, com.ex.mail at 3, not the
        // com.ex.corp of the command.
        Map<String, Object> done = measured();
        assertEquals("com.ex.mail", done.get("package_name"));
        assertEquals(3, done.get("versioncode"));
        assertNotNull(done.get("m_hash"));
    }

    @Test
    public void enterpriseAppsFromTheBackendAreCopiedToTheSandboxAndReportedInstalled() throws Exception {
        f.session().policy("{\"policy_name\":\"corp\",\"app_rules\":[{\"package_name\":\"com.ex.corp\",\"command\":\"add\","
                + "\"source\":\"enterprise\"},{\"package_name\":\"com.ex.docs\",\"command\":\"add\",\"source\":\"enterprise\"}]}");
        f.await("apps_and_loaders");
        // For each enterprise app in turn: push its install, wait for its download id, finish the
        // system download with the APK bytes, and expect an installed report for that package at
        // version 4.
        for (String pkg : new String[] { "com.ex.corp", "com.ex.docs" }) {
            byte[] apk = Files.readAllBytes(TestApk.build(f.app.getCacheDir(), pkg, 4).toPath());
            f.server.push("{\"type\":\"install_app\",\"package_name\":\"" + pkg + "\",\"uri\":\"" + f.server.serveFile(pkg, apk) + "\"}");
            assertTrue(f.until(() -> CommandManager.getInstance().getByPackage(pkg) != null
                    && CommandManager.getInstance().getByPackage(pkg).downloadId != 0));
            HandleDownloadsIntentServiceTest.finishDownload(f.app, CommandManager.getInstance().getByPackage(pkg).downloadId, apk);
            Map<String, Object> done = measured();
            assertEquals(pkg, done.get("package_name"));
            assertEquals(4, done.get("versioncode"));
        }
    }

    /** The program measures an installed app (CalcPackageInfoIntentService) and reports it. */
    private Map<String, Object> measured() {
        // A one-element array, so the lambda can store the intent it takes. Each call to
        // getNextStartedService removes the intent it returns, so starts of other services seen
        // while waiting are dropped.
        Intent[] calc = new Intent[1];
        assertTrue(f.until(() -> (calc[0] = shadowOf(f.app).getNextStartedService()) != null
                && CalcPackageInfoIntentService.class.getName().equals(calc[0].getComponent().getClassName())));
        // Runs the measuring service's handleIntent on the test thread; the program's
        // app_installed report is awaited after it.
        Robolectric.buildIntentService(CalcPackageInfoIntentService.class, calc[0]).create().handleIntent();
        return f.await("app_installed");
    }

    @Test
    public void lockAndWipeSpaceThenALaunchShowsTheWipedNotice() {
        f.listen(SandboxAdminLock.class);
        f.session();
        // lock_space is expected to answer space_locked and to post SandboxAdminLock. wipe_space
        // answers space_wiped, after which a launch through DelegateActivity2 starts the wiped
        // notice.
        f.server.push("{\"type\":\"lock_space\"}");
        assertNotNull(f.await("space_locked"));
        assertNotNull(f.awaitMsg(SandboxAdminLock.class));

        f.server.push("{\"type\":\"wipe_space\"}");
        assertNotNull(f.await("space_wiped"));
        Activity launch = Robolectric.buildActivity(DelegateActivity2.class).setup().get();
        assertEquals("dorbeno.action.WORKSPACE_WIPED", shadowOf(launch).getNextStartedActivity().getAction());
    }

    @Test
    public void logsAndDumpsysGoOutAsZips() throws Exception {
        // Log sending needs the user's consent in the default shared preferences; commit writes it
        // before the policy arrives.
        PreferenceManager.getDefaultSharedPreferences(f.app).edit().putBoolean("user_enabled_logs_sending", true).commit();
        f.session().policy(POLICY);
        assertTrue(f.until(() -> PolicyClient.getInstance().getProperties().error_reporting_level == 3));
        f.server.push("{\"type\":\"send_logs\",\"log_mins\":60}");
        // the app's state dumps (the host has no logcat for the rest of the report)
        assertNotNull(entry(f.await("logs_sent"), "commands.db"));
        // Exactly one upload is expected for the logs.
        assertEquals(1, f.server.uploads().size());

        f.server.push("{\"type\":\"send_dumpsys\"}");
        assertNotNull(entry(f.await("dumpsys_sent"), "dumpsys"));
    }

    @Test
    public void sendFilesHasTheSandboxUploadTheNamedFilesAsAZip() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(f.app).edit().putBoolean("user_enabled_logs_sending", true).commit();
        f.session().policy(POLICY);
        assertTrue(f.until(() -> PolicyClient.getInstance().getProperties().error_reporting_level == 3));
        File notes = new File(f.app.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "meeting at 10".getBytes("UTF-8"));
        // The include field holds the file's absolute path.
        f.server.push("{\"type\":\"send_files\",\"include\":\"" + notes + "\"}");
        Map<String, Object> sent = f.await("files_sent");
        assertEquals(true, sent.get("success"));
        Map<String, Object> uploaded = f.await("file_upload");
        // The uploaded file's name is the uri that the files_sent reply gives.
        assertEquals(uploaded.get("filename"), sent.get("uri"));
        // The zip names the entry by the path without its leading slash: "/data/x/files/notes.txt"
        // is stored as "data/x/files/notes.txt".
        assertEquals("meeting at 10", new String(entry(uploaded, notes.getPath().substring(1)), "UTF-8"));
    }

    /** The content of the named entry of the zip sent, or null. */
    private static byte[] entry(Map<String, Object> sent, String name) throws IOException {
        // Base64 flag 0 is the default decoding. The stream is read entry by entry until a name
        // matches.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.decode((String) sent.get("zip_data"), 0)));
        ZipEntry e;
        while ((e = zip.getNextEntry()) != null && !e.getName().equals(name)) {
        }
        // After the loop the stream is positioned at the matching entry, so readAllBytes returns
        // only that entry's content; null when no entry matched.
        return e == null ? null : zip.readAllBytes();
    }

    @Test
    public void vpnConfigurationIsHandedOnAndReported() {
        VpnApp vpn = Robolectric.setupContentProvider(VpnApp.class, "dorbeno.junos.vpn");
        f.session();
        f.server.push("{\"type\":\"configure_vpn\",\"version\":\"7\",\"vpn_client_cert\":\"CERT\"}");
        Map<String, Object> done = f.await("vpn_configured");
        assertEquals("CERT", vpn.cert);
        assertEquals("7", done.get("version"));
        assertEquals("success", done.get("status"));
    }

    @Test
    public void checkInIsAnsweredWithDeviceInfoAndPolicyStatus() {
        f.session().policy(POLICY);
        f.await("apps_and_loaders");
        f.server.push("{\"type\":\"check_in\"}");
        // the sandbox has cs-only and does not turn on the full device passcode: only its features are reported
        assertEquals(Arrays.asList("csonly"), f.await("device_info").get("supported_features"));
        assertNotNull(f.await("policy_status"));
    }

    @Test
    public void broadcastMessageIsShownAsNotification() {
        f.session();
        f.server.push("{\"type\":\"broadcast_msg\",\"msg\":\"Office closed today\"}");
        NotificationManager nm = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the tag BROADCAST_NOTIFICATION and id 0, and must carry
        // the pushed text.
        assertTrue(f.until(() -> shadowOf(nm).getNotification("BROADCAST_NOTIFICATION", 0) != null));
        assertEquals("Office closed today", shadowOf(shadowOf(nm).getNotification("BROADCAST_NOTIFICATION", 0))
                .getContentText());
    }

    @Test
    public void forgotPasscodeCommandAsksTheBackendAndOpensTheScreen() {
        f.session();
        // The local command broadcast, with sendPincode set, is expected to reach the backend as
        // forgot_passcode and to open ForgotPasscodeActivity.
        f.app.sendBroadcast(new Intent("dorbeno.action.CMD").putExtra("cmd", "forgot_passcode")
                .putExtra("sendPincode", true));
        assertNotNull(f.await("forgot_passcode"));
        Intent next = shadowOf(f.app).getNextStartedActivity();
        assertEquals(ForgotPasscodeActivity.class.getName(), next.getComponent().getClassName());
    }
}
