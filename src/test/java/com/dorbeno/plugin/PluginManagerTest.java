/*
 * Checks that PluginManager.updateMdmPlugin queues the Samsung plug-in download only when the
 * device allows it. A policy asks for plug-in version 7, a ContextWrapper answers a non-null
 * object for the "enterprise_policy" service, and the stored mdm_failure flag decides whether a
 * download command appears in CommandManager.
 */
package com.dorbeno.plugin;

import static com.dorbeno.policy.PolicyFixture.policy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContextWrapper;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.policy.PolicyFixture;
import com.dorbeno.util.CommandManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginManagerTest {

    @Test
    public void pluginDownloadIsQueuedWhenPolicyVersionDiffers() {
        PolicyFixture f = new PolicyFixture();
        DevicePolicy policy = policy();
        policy.properties.plugin_samsungmdm = "7";
        f.apply(policy);
        DownloadManager.init(f.app);
        // a device with the enterprise policy service, as the plug-in needs
        MdmProxy.initialize(new ContextWrapper(f.app) {
            public Object getSystemService(String name) {
                return "enterprise_policy".equals(name) ? new Object() : super.getSystemService(name);
            }
        });

        // With mdm_failure set, no command for the plug-in package may be queued.
        Prefs.getPrefs().putBoolean("mdm_failure", true);
        PluginManager.updateMdmPlugin(f.app, "http://localhost/mdm-%s.apk");
        assertNull(CommandManager.getInstance().getByPackage("com.dorbeno.mdm.samsung"));

        Prefs.getPrefs().putBoolean("mdm_failure", false);
        PluginManager.updateMdmPlugin(f.app, "http://localhost/mdm-%s.apk");
        // The URL template's %s is filled with the policy's version, so "7" gives mdm-7.apk.
        assertEquals("http://localhost/mdm-7.apk", CommandManager.getInstance().getByPackage("com.dorbeno.mdm.samsung").networkUri);
    }
}
