/*
 * Exercises the running management program through NetFixture, which each test builds fresh and
 * stops afterwards, so every test gets its own backend on free ports and its own message list. The
 * tests drive the main looper through the fixture's until and await helpers, which poll for up to
 * 15 s, and read results from Robolectric shadows of web views, notifications, connectivity and
 * wifi. The four cases cover the passcode web viewer and its script bridge, the pending-install
 * notice after a final policy, the wifi record and reconnection after the network returns, and the
 * order of queued documents across a backend restart.
 */
package com.dorbeno.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.dorbeno.api.BackendPersistentCommands;
import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.mgmt.R;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyFixture;
import com.dorbeno.ui.WelcomeBackProvActivity;

import dorbeno.api.net.ConnectivityResumed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;


/** The management program's own notices, its web page viewer and its network bookkeeping. */
@RunWith(NetFixture.Runner.class)
@Config(application = NetFixture.App.class)
public class NetJobsTest {
    /**
     * Replaced before every test and stopped after it.
     */
    private NetFixture f;

    @Before
    public void setUp() {
        // Constructing the fixture starts the backend and adds the account; the program is the App
        // Robolectric created for this test.
        f = new NetFixture();
    }

    @After
    public void tearDown() {
        // Turns off auto-reconnect before disconnecting, so the session does not keep retrying the
        // stopped backend, then stops the backend.
        f.stop();
    }

    @Test
    public void webViewerLoadsThePasscodePageAndItsScriptDrivesTheScreen() {
        DevicePolicy policy = PolicyFixture.policy();
        policy.settings.change_passcode_uri = "https://localhost/passcode";
        PolicyClient.getInstance().setPolicy(policy);
        // Lets work posted by setPolicy run before the viewer starts, so it sees the passcode URI.
        shadowOf(Looper.getMainLooper()).idle();
        Intent reset = new Intent("dorbeno.intent.RESET");
        // Confirms the RESET action resolves to CSWebView, so the intent used below is the one the
        // system would deliver.
        assertEquals(CSWebView.class.getName(), f.app.getPackageManager().resolveActivity(reset, 0).activityInfo.name);
        ActivityController<CSWebView> controller = Robolectric.buildActivity(CSWebView.class, reset).setup();
        CSWebView screen = controller.get();
        WebView page = (WebView) screen.findViewById(R.id.webview);
        assertEquals("https://localhost/passcode", shadowOf(page).getLastLoadedUrl());

        // The viewer registers its bridge under the name "csapp"; the test calls it as the page's
        // script would.
        CsWebViewBridge script = (CsWebViewBridge) shadowOf(page).getJavascriptInterface("csapp");
        script.disableBackButton(true);
        // With back disabled, onBackPressed must leave the screen open; finish() from the script
        // then closes it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        script.finish();
        assertTrue(screen.isFinishing());
        // Destroyed before a second viewer is built from the same intent.
        controller.destroy();

        // the page's mobilespaces: link signs the space out
        f.registered();
        // Registered first so there is a space id to clear; the WebViewClient must claim the
        // mobilespaces: URL by returning true instead of letting the page load it.
        screen = Robolectric.buildActivity(CSWebView.class, reset).setup().get();
        page = (WebView) screen.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mobilespaces:done"));
        assertNull(Prefs.getSpaceId());
        // Signing out clears the stored space id and ends the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pendingUpdatesAfterTheFinalPolicyAreNotifiedUntilNoneRemain() {
        // session() registers, starts the service and waits for device_info, so the policies below
        // arrive on a live session.
        f.session();
        Prefs.setProvisioning(false);
        NotificationManager nm = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // a Google Play app to install: the notice welcomes the user back to the installs
        finalPolicy("{\"policy_name\":\"corp\",\"app_rules\":[{\"package_name\":\"com.ex.mail\",\"command\":\"add\"}]}", 1);
        // Notification id 2000 is the pending-update notice; until keeps idling the looper until
        // it is posted.
        assertTrue(f.until(() -> shadowOf(nm).getNotification(2000) != null));
        assertEquals(WelcomeBackProvActivity.class.getName(), opened(shadowOf(nm).getNotification(2000)));

        // An empty app_rules list leaves nothing to install, so the notice must be removed.
        finalPolicy("{\"policy_name\":\"corp\",\"app_rules\":[]}", 0);
        assertTrue(f.until(() -> shadowOf(nm).getNotification(2000) == null));
    }

    /** The backend's final policy, and again once the program holds it (as a check-in refreshes it). */
    private void finalPolicy(String json, int apps) {
        f.policy(json);
        // Waits until the held policy is final and has the expected rule count, 1 for the mail app
        // and 0 for the empty list, so the second push meets the new policy; a timeout is not
        // checked and falls through to it.
        f.until(() -> PolicyClient.getInstance().isPolicyFinal() && PolicyClient.getInstance().getDevicePolicy().app_rules.length == apps);
        f.policy(json);
    }

    /**
     * Reads the activity the notice would open from the intent saved in its PendingIntent.
     */
    private static String opened(Notification notice) {
        return shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void networkReturnIsAnnouncedWifiIsRecordedAndTheSessionReconnects() {
        DevicePolicy policy = PolicyFixture.policy();
        policy.properties.wifi_single = "WPA2,Office,secret1";
        f.session();
        PolicyClient.getInstance().setPolicy(policy);
        // ConnectivityResumed messages routed inside the program are collected into the fixture's
        // message list.
        f.listen(ConnectivityResumed.class);
        ConnectivityManager cm = (ConnectivityManager) f.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The WifiManager reports an "Office" connection, which the program records once the
        // network returns.
        WifiInfo office = ShadowWifiInfo.newInstance();
        shadowOf(office).setSSID("Office");
        shadowOf((WifiManager) f.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(office);

        // the network goes while the backend restarts: the session waits for it
        shadowOf(cm).setActiveNetworkInfo(null);
        f.restartServer();
        // With no active network, no authenticate may arrive within 3 s after the restart: the
        // session waits instead of reconnecting.
        assertNull(f.server.await("authenticate", 3000));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The system's connectivity broadcast that announces the wifi network.
        f.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(f.awaitMsg(ConnectivityResumed.class));
        // wifi_history keeps a time per SSID; a value above 0 means "Office" was recorded.
        assertTrue(f.app.getSharedPreferences("wifi_history", 0).getLong("Office", 0) > 0);
        // The session authenticates again with the space id "space1" from registered() as its
        // username.
        assertEquals("space1", f.await("authenticate").get("username"));
    }

    @Test
    @Config(instrumentedPackages = "com.dorbeno.util.PersistentQueue")   // the queue on Robolectric's clock, which stands still
    public void documentsQueuedTogetherWhileTheBackendIsDownAllArriveInOrderAfterTheReconnect() throws InterruptedException {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());   // at today's time, as the queue's names expect
        f.session();
        // Only the backend stops; the service keeps running and sees its socket close.
        f.server.stop();
        // queued once the device has seen the backend go: a sender still running would hand them to the closing socket
        for (long end = System.currentTimeMillis() + 15000; f.service.getClient().isSessionActive()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Two files_sent documents go to the persistent queue in this order while no session is
        // active; the wait above ends after 15 s even if the session still looks active.
        for (String details : new String[] { "first", "second" }) {
            BackendPersistentCommands.FilesSent sent = new BackendPersistentCommands.FilesSent();
            sent.details = details;
            DorbenoServerService.getPersistentCommands().files_sent(sent);
        }
        // Restarted on the same ports, so the stored host still reaches it.
        f.restartServer();
        // the session returns after its back-off (4 s, then 8 s)
        assertNotNull(f.server.await("authenticate", 60000));
        // Each await returns the next files_sent document and fires the outbox watcher, so queued
        // files are sent; they must arrive as queued.
        assertEquals("first", f.await("files_sent").get("details"));
        assertEquals("second", f.await("files_sent").get("details"));
    }
}
