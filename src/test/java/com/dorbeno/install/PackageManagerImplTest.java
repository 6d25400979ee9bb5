/*
 * Checks that the package information PackageManagerBase builds for an installed apk carries a
 * manifest hash. It also checks that this hash is stored in PackageCacheDb under the package name,
 * and that CachePackageReceiver drops the stored row when the package is removed.
 */
package com.dorbeno.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageManagerImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void manifestHashIsCachedUntilThePackageIsRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = TestApk.build(tmp.getRoot(), "com.example.tiny", 3);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.tiny";
        installed.versionCode = 3;
        installed.signatures = new Signature[] { new Signature("0102030405") };
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.tiny";
        installed.applicationInfo.sourceDir = installed.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(installed);
        // a fresh process: the implementation is built for this application
        ReflectionHelpers.setStaticField(PackageManagerBase.class, "instance", null);
        // The cache helper is cleared along with the singleton, so neither keeps state from an
        // earlier test.
        ReflectionHelpers.setStaticField(PkgUtils.class, "cacheHelper", null);
        // init must come after both resets, because it builds the instance that get() returns
        // below.
        PackageManagerBase.init(app);

        // versionCode 3 comes from the package manager entry above; m_hash is only asserted
        // non-null and is then compared with the cached row.
        CSAPackageInfoEx info = PackageManagerBase.get().getPackageInfo("com.example.tiny", true);

        assertEquals(3, info.versioncode);
        assertNotNull(info.m_hash);
        assertEquals(info.m_hash, new PackageCacheDb(app).findPackage("com.example.tiny").m_hash);

        // the system hands PACKAGE_REMOVED to the manifest receiver (Robolectric drops the
        // receiver filter's data scheme, so it is handed over here)
        new CachePackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.tiny")));
        // findPackage returns null for a package with no cached row.
        assertNull(new PackageCacheDb(app).findPackage("com.example.tiny"));
    }
}
