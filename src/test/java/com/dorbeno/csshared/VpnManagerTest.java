/*
 * Drives the VPN switch in AppList's options menu end to end. A content provider under the VPN
 * authority records the state it is told, and the sandbox package gets a service answering the
 * dorbeno.junos.service action. A key row is inserted through the sandbox provider, and a policy
 * turns the VPN on. The menu is created and prepared by hand and the toggle is tapped twice, with
 * its title, the provider's state and VpnManager's static connection fields checked after each
 * step.
 */
package com.dorbeno.csshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.dorbeno.api.DevicePolicy;
import com.dorbeno.mgmt.R;
import com.dorbeno.net.NetFixture;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyFixture;
import com.dorbeno.sandbox.AppList;
import com.dorbeno.standin.SandboxHost;
import com.dorbeno.standin.VpnApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The VPN state in the app grid's menu, read from the VPN client in the workspace. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NetFixture.App.class)
public class VpnManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appGridMenuShowsTheVpnStateAndSwitchesIt() {
        // VpnManager holds its connection in a static field that outlives a single activity;
        // clearing it means the first prepare sees no held connection.
        VpnManager.connection = null;
        VpnApp vpn = Robolectric.setupContentProvider(VpnApp.class, "dorbeno.junos.vpn");
        ComponentName service = new ComponentName(SandboxHost.PKG, "com.dorbeno.sandbox.VpnService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("dorbeno.junos.service"));
        ContentValues key = new ContentValues();
        key.put("key", "key1");
        app.getContentResolver().insert(Uri.parse("content://com.dorbeno.sandbox/key"), key);
        DevicePolicy policy = PolicyFixture.policy();
        policy.properties.vpn_enabled = true;
        policy.properties.vpn_host = "vpn.example.com";
        policy.properties.vpn_type = "Juniper SSL";
        PolicyClient.getInstance().setPolicy(policy);
        // Runs what setPolicy posted to the main looper, so the activity is built with the VPN
        // policy already applied.
        shadowOf(Looper.getMainLooper()).idle();

        AppList list = Robolectric.buildActivity(AppList.class).setup().get();
        MenuBuilder menu = new MenuBuilder(list);
        // No window builds this menu, so it is created and prepared here in the framework's order:
        // create once, then prepare before each showing.
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        assertEquals(list.getString(R.string.vpnConnect), menu.findItem(R.id.menuVpnToggle).getTitle().toString());
        // Acts as a tap on the toggle; while the title reads Connect, the tap must drive the
        // provider to connected.
        menu.performIdentifierAction(R.id.menuVpnToggle, 0);
        assertEquals("connected", vpn.state);

        list.onPrepareOptionsMenu(menu);
        assertEquals(list.getString(R.string.vpnDisconnect), menu.findItem(R.id.menuVpnToggle).getTitle().toString());
        assertTrue(VpnManager.serviceBound || VpnManager.connection != null);   // held while connected
        menu.performIdentifierAction(R.id.menuVpnToggle, 0);
        assertEquals("disconnected", vpn.state);
        list.onPrepareOptionsMenu(menu);
        assertEquals(null, VpnManager.connection);

        // a policy without a Juniper or Pulse VPN hides the switch
        PolicyClient.getInstance().setPolicy(PolicyFixture.policy());
        shadowOf(Looper.getMainLooper()).idle();
        // The same menu is prepared again under the plain fixture policy; the item is still found
        // but is hidden.
        list.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menuVpnToggle).isVisible());
    }
}
