/*
 * Exercises the sandbox app's alert screen and the check behind it under Robolectric, with the
 * platform version forced to 17. Each test places a file at the sandbox package's source path
 * through install(). One test builds an archive holding two entries of the same name and opens
 * CheckApkActivity for that package. The other writes bytes that are not a zip at all and runs
 * ApkVerifier's package-change handling, which must lock the sandbox and start the alert. The
 * temporary folder rule owns both files.
 */
package com.dorbeno.csshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorbeno.mgmt.R;
import com.dorbeno.util.ApkVerifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckApkActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsAnAppWithDuplicateEntriesAndOffersItsRemoval() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);   // the check applies before Android 4.3
        Application app = RuntimeEnvironment.getApplication();
        install(app, duplicateEntryApk());

        // The package arrives in the "pkg" extra; setup() drives create, start and resume, so the
        // isFinishing check below sees what the activity decided on its way to the screen.
        Activity screen = Robolectric.buildActivity(CheckApkActivity.class, new Intent().putExtra("pkg", "com.dorbeno.sandbox"))
                .setup().get();

        assertFalse(screen.isFinishing());
        assertEquals("Sandbox", ((TextView) screen.findViewById(R.id.app_name)).getText().toString());
        assertEquals("com.dorbeno.sandbox", ((TextView) screen.findViewById(R.id.package_name)).getText().toString());
        // performClick returns true only when a click listener ran, so this proves the first
        // button in the tree has a handler, and that handler must start the uninstall checked
        // below.
        assertTrue(findButton(screen.findViewById(android.R.id.content)).performClick());
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.dorbeno.sandbox"), uninstall.getData());
    }

    @Test
    public void anArchiveThatCannotBeReadLocksTheSandboxAndKeepsTheAlert() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        Application app = RuntimeEnvironment.getApplication();
        File apk = tmp.newFile("sandbox.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write("not a zip archive".getBytes(StandardCharsets.UTF_8));
        out.close();
        install(app, apk);

        // Runs the package-change check for the sandbox against the unreadable archive; the
        // outcome is read back from the stored kidnapped state and from the activity the
        // application started.
        ApkVerifier.handlePackageChange("com.dorbeno.sandbox", true, false, app);

        assertTrue(ApkVerifier.isSandboxKidnapped(app));
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckApkActivity.class.getName(), alert.getComponent().getClassName());
        // The alert intent, as started, must open a screen that does not finish at once, so the
        // lock is shown rather than dismissed.
        assertFalse(Robolectric.buildActivity(CheckApkActivity.class, alert).setup().get().isFinishing());
    }

    /**
     * Registers the sandbox package with Robolectric's package manager, labelled Sandbox, with
     * both source paths pointing at the given file.
     */
    private static void install(Application app, File apk) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.dorbeno.sandbox";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.dorbeno.sandbox";
        installed.applicationInfo.nonLocalizedLabel = "Sandbox";
        installed.applicationInfo.sourceDir = installed.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(installed);
    }

    /** An apk whose two entries carry the same name with different content. */
    private File duplicateEntryApk() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write("original".getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("classes.dey"));
        zip.write("injected".getBytes(StandardCharsets.UTF_8));
        zip.close();
        // ISO-8859-1 maps each byte to one char and back, so the binary zip survives the round
        // trip. Both names are 11 characters, so renaming the second entry keeps every offset and
        // size in the local and central headers valid. The result is two entries named
        // classes.dex, holding "original" and "injected".
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).replace("classes.dey", "classes.dex");
        File apk = tmp.newFile("sandbox.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.close();
        return apk;
    }

    /**
     * Depth-first search in child order: returns the view itself if it is a Button, else the first
     * Button among its descendants, or null when there is none.
     */
    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
