/*
 * Builds a tiny apk with aapt through TestApk and checks that ManifestDumper writes its
 * AndroidManifest.xml as readable XML into the output folder. It also checks that the dumper
 * collects the intent-filter actions and data schemes it finds.
 */
package com.dorbeno.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManifestDumperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dumpsTheManifestOfAnApkAndCollectsItsFilters() throws Exception {
        File apk = TestApk.build(tmp.newFolder("apk"), "com.example.tiny", 3);
        File out = tmp.newFolder("out");

        ManifestDumper dumper = new ManifestDumper(out.getPath(), apk.getPath(), RuntimeEnvironment.getApplication());
        // dumpManifest returns the path of the written file; the assertions pass the XML text as
        // their message, so a failure prints it.
        String dumped = dumper.dumpManifest("AndroidManifest.xml");

        String xml = new String(Files.readAllBytes(new File(dumped).toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("package=\"com.example.tiny\""));
        assertTrue(xml, xml.contains("versionCode=\"3\""));
        assertTrue(xml, xml.contains(".Main"));
        // TestApk's manifest declares exactly one action and one scheme, so each set holds one
        // value.
        assertEquals(Collections.singleton("com.example.action.OPEN"), dumper.getActions());
        assertEquals(Collections.singleton("tiny"), dumper.getSchemes());
    }
}
