package com.dorbeno.mdm;

import static com.dorbeno.policy.PolicyFixture.policy;
import static com.dorbeno.policy.PolicyFixture.rule;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorbeno.install.PackageStatus;
import com.dorbeno.mdm.samsung.MdmService;
import com.dorbeno.policy.PolicyFixture;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.DownloadCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MdmInstallerServiceTest {

    @Test
    public void queuedCommandsAreAppliedThroughThePlugin() {
        final MdmService plugin = Robolectric.setupService(MdmService.class);
        PolicyFixture f = new PolicyFixture() {
            // the plug-in's installs and removals change what is on the device
            public PackageStatus status(String pkg) {
                if (plugin.installed.contains("dorbeno." + pkg) || plugin.removed.contains("dorbeno." + pkg))
                    return pkg.equals("com.ex.gone") ? PackageStatus.NotInstalled : PackageStatus.OkInSandbox;
                return super.status(pkg);
            }
        };
        shadowOf(f.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dorbeno.mdm.MDM_SERVICE_ACTION").setPackage("com.dorbeno.mdm.samsung"),
                new ComponentName("com.dorbeno.mdm.samsung", MdmService.class.getName()), plugin.onBind(null));
        f.statuses.put("com.ex.mail", PackageStatus.NotInSandbox);
        f.statuses.put("com.ex.gone", PackageStatus.OnlyInSandbox);
        f.apply(policy(rule("com.ex.mail", "add", true, "market"), rule("com.ex.gone", "optional", false, "market")));
        CommandManager.getInstance().saveCommand(new DownloadCommand("dorbeno.com.ex.mail", "file:///data/dl-mail.apk",
                "http://localhost/mail.apk", "Mail", null, null, null, true), false);
        MdmProxy.initialize(f.app);
        MdmProxy.getInstance().bindMdmService();
        shadowOf(Looper.getMainLooper()).idle();

        MdmInstallerService service = Robolectric.buildService(MdmInstallerService.class).create().get();
        service.onHandleIntent(new Intent(f.app, MdmInstallerService.class));

        assertEquals(Arrays.asList("dorbeno.com.ex.mail"), plugin.installed);
        assertEquals(Arrays.asList("/data/dl-mail.apk"), plugin.apks);
        assertEquals(Arrays.asList("dorbeno.com.ex.gone"), plugin.removed);
    }
}
