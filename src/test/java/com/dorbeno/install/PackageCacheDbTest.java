package com.dorbeno.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageCacheDbTest {
    @Test
    public void storesAndAnswersManifestHash() {
        PackageCacheDb db = new PackageCacheDb(RuntimeEnvironment.getApplication());
        CSAPackageInfoEx info = new CSAPackageInfoEx();
        info.package_name = "com.example.app";
        info.m_hash = "abc123";
        info.versioncode = 7;
        info.system_flag = true;
        db.savePackage(info);

        CSAPackageInfoEx found = db.findPackage("com.example.app");
        assertEquals("abc123", found.m_hash);
        assertEquals(7, found.versioncode);
        assertEquals(true, found.system_flag);

        db.deletePackage("com.example.app");
        assertNull(db.findPackage("com.example.app"));
    }
}
