package com.dorbeno.mdm;

import static com.dorbeno.policy.PolicyFixture.policy;
import static com.dorbeno.policy.PolicyFixture.rule;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorbeno.policy.PolicyFixture;

import dorbeno.api.samsung.mdm.MdmApiStub;

import org.junit.Test;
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

    @Test
    public void managedPackagesAreRemovedThroughThePluginSandboxLast() {
        final PolicyFixture f = new PolicyFixture();
        final List<String> removed = new ArrayList<String>();
        // the plug-in removes what it is asked to from the device
        MdmApiStub plugin = new MdmApiStub() {
            public int setPolicy(String pkg, boolean flag) {
                removed.add(pkg);
                shadowOf(f.app.getPackageManager()).removePackage(pkg);
                return 1;
            }
            public int applyProfile(String url, String pkg, boolean flag) { return 1; }
            public int getStatus() { return 5; }
            public boolean isActive() { return true; }
        };
        shadowOf(f.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dorbeno.mdm.MDM_SERVICE_ACTION").setPackage("com.dorbeno.mdm.samsung"),
                new ComponentName("com.dorbeno.mdm.samsung", "com.dorbeno.mdm.samsung.MdmService"), plugin);
        install(f.app, "com.dorbeno.sandbox");
        install(f.app, "dorbeno.com.ex.notes");
        install(f.app, "com.ex.notes");   // outside the workspace: not managed
        f.apply(policy(rule("com.ex.notes", "add", true, "market"), rule("com.ex.mail", "add", false, "market")));
        MdmProxy.initialize(f.app);
        MdmProxy.getInstance().bindMdmService();
        shadowOf(Looper.getMainLooper()).idle();

        MdmSafeUnInstallService service = Robolectric.buildService(MdmSafeUnInstallService.class).create().get();
        service.onHandleIntent(new Intent(f.app, MdmSafeUnInstallService.class));

        assertEquals(Arrays.asList("dorbeno.com.ex.notes", "com.dorbeno.sandbox"), removed);
    }

    private static void install(Application app, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
