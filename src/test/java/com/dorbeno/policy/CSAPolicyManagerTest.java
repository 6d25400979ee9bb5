/*
 * Checks the policy manager built by PolicyFixture. One test follows a policy applied through the
 * client to a listener, to the client itself, to a second proxy reaching the manager over the
 * content-provider binder, and to a manager created afresh from the stored file. The other checks
 * that expiry follows the last-update time and the expiration days, and that login is refused on
 * Android 6.
 */
package com.dorbeno.policy;

import static com.dorbeno.policy.PolicyFixture.policy;
import static com.dorbeno.policy.PolicyFixture.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Build;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.PolicyProperties;
import com.dorbeno.api.PolicySettings;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.BinderOverProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CSAPolicyManagerTest {

    @Test
    public void policySetThroughClientIsStoredBehindProviderAndBroadcast() throws Exception {
        PolicyFixture f = new PolicyFixture();
        final List<PolicyProperties> received = new ArrayList<PolicyProperties>();
        // The listener registers itself on construction and records every change it is told of.
        new CSAPolicyManagerListener(f.app) {
            protected void onPolicyChanged(PolicyProperties properties, PolicySettings settings) {
                received.add(properties);
            }
        };
        DevicePolicy policy = policy(rule("com.example.mail", "add", true, "market"));
        policy.properties.max_tries = 4;
        f.apply(policy);

        // The newest broadcast must carry the applied max_tries of 4.
        assertEquals(4, received.get(received.size() - 1).max_tries);
        assertEquals(4, PolicyClient.getInstance().getDevicePolicy().properties.max_tries);
        // another client over the provider, and a manager started afresh from the stored file
        ICSAPolicyManager other = ICSAPolicyManager.Stub.asInterface(new BinderOverProvider(f.app, Uri.parse(PolicyClient.policyUri)));
        // isInPolicy is true only for the package named in the rule.
        assertTrue(other.isInPolicy("com.example.mail"));
        assertFalse(other.isInPolicy("com.example.other"));
        // "test policy" is the name PolicyFixture.policy() gives; the new manager must read it
        // back from storage.
        assertEquals("test policy", new CSAPolicyManager(f.app).getCurrentPolicy().policy_name);
    }

    @Test
    public void expiredPolicyAndAndroid6AreRefused() {
        PolicyFixture f = new PolicyFixture();
        DevicePolicy policy = policy();
        policy.properties.policy_expiration_days = 1;
        f.apply(policy);
        CSAPolicyManager manager = CSAPolicyManager.instance;

        // With 1 expiration day, a last update two days ago (2 × 86,400,000 ms) is past the limit.
        Prefs.setLastUpdate(System.currentTimeMillis() - 2 * 86400000L);
        assertTrue(manager.isPolicyExpired());
        // Refreshing makes the policy current again; forcePolicyExpiry then expires it regardless
        // of the time.
        manager.markPolicyRefreshed();
        assertFalse(manager.isPolicyExpired());
        manager.forcePolicyExpiry();
        assertTrue(manager.isPolicyExpired());

        assertTrue(manager.doesPolicyStatusAllowLogin());
        // SDK_INT 23 is Android 6: login is then refused and the requirements are invalid.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        assertFalse(manager.doesPolicyStatusAllowLogin());
        assertFalse(manager.buildPolicyRequirements().isValid());
    }
}
