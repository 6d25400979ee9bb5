/*
 * Robolectric tests of MdmSafeUnInstallService, which removes the workspace's packages through the
 * MDM plug-in. With the plug-in installed and bound, the tests expect removal broadcasts for the
 * workspace copy of a policy app and then for the sandbox. An app outside the workspace, and a
 * policy app that was never installed, stay untouched. Without the plug-in, the service must still
 * return and leave the packages in place.
 */
package com.dorbeno.mdm;

import static com.dorbeno.policy.PolicyFixture.policy;
import static com.dorbeno.policy.PolicyFixture.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorbeno.policy.PolicyFixture;
import com.dorbeno.ui.UiFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MdmSafeUnInstallServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void managedPackagesAreRemovedThroughThePluginSandboxLast() throws Exception {
        PolicyFixture f = new PolicyFixture();
        final List<String> removed = new ArrayList<String>();
        // Records the package name of each removal broadcast in arrival order. The filter needs
        // the "package" scheme, since a filter without a data scheme does not match the package:
        // URIs these broadcasts carry.
        IntentFilter gone = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        gone.addDataScheme("package");
        f.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                removed.add(intent.getData().getSchemeSpecificPart());
            }
        }, gone);
        UiFixture.installMdmPlugin(tmp.newFolder(), "7");
        install(f.app, "com.dorbeno.sandbox");
        install(f.app, "dorbeno.com.ex.notes");
        install(f.app, "com.ex.notes");   // outside the workspace: not managed
        f.apply(policy(rule("com.ex.notes", "add", true, "market"), rule("com.ex.mail", "add", false, "market")));
        MdmProxy.initialize(f.app);
        MdmProxy.getInstance().bindMdmService();
        // Runs the main looper so the binding's posted callbacks complete before the service is
        // asked to remove anything.
        shadowOf(Looper.getMainLooper()).idle();

        MdmSafeUnInstallService service = Robolectric.buildService(MdmSafeUnInstallService.class).create().get();
        // Called directly on the test thread, so the removals are requested before it returns; the
        // next idle delivers their broadcasts to the receiver.
        service.onHandleIntent(new Intent(f.app, MdmSafeUnInstallService.class));
        shadowOf(Looper.getMainLooper()).idle();

        // List equality checks order too, so the sandbox must be the last package removed.
        assertEquals(Arrays.asList("dorbeno.com.ex.notes", "com.dorbeno.sandbox"), removed);
    }

    @Test
    public void endsWhenThePluginCannotRemoveThem() throws Exception {
        PolicyFixture f = new PolicyFixture();
        install(f.app, "com.dorbeno.sandbox");
        install(f.app, "dorbeno.com.ex.notes");
        f.apply(policy(rule("com.ex.notes", "add", true, "market")));
        MdmProxy.initialize(f.app);   // no MDM plug-in on the device

        final MdmSafeUnInstallService service = Robolectric.buildService(MdmSafeUnInstallService.class).create().get();
        // Runs on its own thread so that a service which waits forever fails the assertion after
        // the 20-second join instead of hanging the test run.
        Thread run = new Thread() {
            public void run() {
                service.onHandleIntent(new Intent(f.app, MdmSafeUnInstallService.class));
            }
        };
        run.start();
        run.join(20000);
        assertFalse(run.isAlive());
        // getPackageInfo throws for a missing package, so this also fails if the package was
        // removed.
        assertNotNull(f.app.getPackageManager().getPackageInfo("dorbeno.com.ex.notes", 0));   // still there
    }

    /**
     * Registers a minimal package record in the shadow package manager, with its own
     * ApplicationInfo under the same name; no APK exists behind it.
     */
    private static void install(Application app, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
