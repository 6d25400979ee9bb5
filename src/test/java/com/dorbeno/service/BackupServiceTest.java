package com.dorbeno.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorbeno.policy.InstallCommand;
import com.dorbeno.policy.PolicyFixture;
import com.dorbeno.policy.PolicyServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackupServiceTest {

    @Test
    public void anOlderLoaderApkTurnsTheInstallIntoAnUninstall() {
        PolicyFixture f = new PolicyFixture();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "dorbeno.com.ex.app";
        installed.versionCode = 5;
        shadowOf(f.app.getPackageManager()).installPackage(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "dorbeno.com.ex.app";
        archive.versionCode = 3;
        shadowOf(f.app.getPackageManager()).setPackageArchiveInfo("/data/dl-dorbeno.com.ex.app.apk", archive);

        // the first command waits while BackupService is being bound
        InstallCommand first = new InstallCommand(true, "file:///data/dl-dorbeno.com.ex.app.apk", "dorbeno.com.ex.app", false,
                InstallCommand.CommandType.LOADER);
        PolicyServices.enqueueCommand(f.app, first);
        assertTrue(first.wait);
        shadowOf(Looper.getMainLooper()).idle();

        InstallCommand command = new InstallCommand(true, "file:///data/dl-dorbeno.com.ex.app.apk", "dorbeno.com.ex.app", false,
                InstallCommand.CommandType.LOADER);
        PolicyServices.enqueueCommand(f.app, command);
        assertEquals(InstallCommand.InstallOp.UNINSTALL, command.op);
        assertFalse(command.wait);
    }
}
