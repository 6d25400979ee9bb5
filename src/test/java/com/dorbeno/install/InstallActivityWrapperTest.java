/*
 * Follows installs and uninstalls through two screens. InstallActivityWrapper starts
 * InstallActivity for a result, and InstallActivity starts the platform installer or uninstaller
 * for a result of its own. Robolectric starts nothing by itself, so each test builds the next
 * screen from the intent the previous one recorded and hands results back with receiveResult. A
 * plain http download is refused, and a CloseInstallActivityWrapper message sent through
 * MsgHandler closes the wrapper.
 */
package com.dorbeno.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorbeno.ipc.MsgHandler;

import dorbeno.api.ui.CloseInstallActivityWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallActivityWrapperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void handsAnInstallToThePackageInstallerAndReturnsItsResult() {
        // The apk's file URI and the package name go into the wrapper's start intent; the
        // installer intent checked below must carry that same URI as its data.
        Intent start = InstallActivityWrapper.installIntent(app, "Sandbox", "file:///data/dl-com.dorbeno.sandbox.apk",
                "com.dorbeno.sandbox");
        Activity wrapper = Robolectric.buildActivity(InstallActivityWrapper.class, start).setup().get();
        ShadowActivity.IntentForResult toInstall = shadowOf(wrapper).getNextStartedActivityForResult();
        Activity install = Robolectric.buildActivity(InstallActivity.class, toInstall.intent).setup().get();

        ShadowActivity.IntentForResult installer = shadowOf(install).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, installer.intent.getAction());
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());
        assertEquals(Uri.parse("file:///data/dl-com.dorbeno.sandbox.apk"), installer.intent.getData());

        // An OK result from the installer makes InstallActivity finish; its own result code is
        // then read back and forwarded to the wrapper, which finishes with it.
        shadowOf(install).receiveResult(installer.intent, Activity.RESULT_OK, null);
        assertTrue(install.isFinishing());
        shadowOf(wrapper).receiveResult(toInstall.intent, shadowOf(install).getResultCode(), null);
        assertTrue(wrapper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wrapper).getResultCode());
    }

    @Test
    public void refusesAPlainHttpDownload() {
        // The download URI travels in the "uri" extra; an http scheme makes the screen finish at
        // once with RESULT_CANCELED.
        Activity install = Robolectric.buildActivity(InstallActivity.class,
                new Intent().putExtra("uri", Uri.parse("http://localhost/app.apk"))).setup().get();
        assertTrue(install.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(install).getResultCode());
    }

    @Test
    public void uninstallsTheNewPackageAndClosesOnMessage() {
        // An empty label is accepted; the first intent InstallActivity starts must carry
        // package:com.example.old.
        Activity wrapper = Robolectric.buildActivity(InstallActivityWrapper.class,
                InstallActivityWrapper.uninstallIntent(app, "", "com.example.old")).setup().get();
        ActivityController<InstallActivity> install = Robolectric.buildActivity(InstallActivity.class,
                shadowOf(wrapper).getNextStartedActivityForResult().intent).setup();
        assertEquals(Uri.parse("package:com.example.old"), shadowOf(install.get()).getNextStartedActivityForResult().intent.getData());

        // a second package handed to the running installer screen is the one uninstalled
        install.newIntent(new Intent().putExtra("uri", Uri.parse("delete:com.example.next")));
        ShadowActivity.IntentForResult uninstaller = shadowOf(install.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstaller.intent.getAction());
        assertEquals(Uri.parse("package:com.example.next"), uninstaller.intent.getData());

        // The close message is delivered through the main looper, so the wrapper finishes only
        // once the looper is idled, and it then reports RESULT_OK.
        MsgHandler.send(app, new CloseInstallActivityWrapper());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wrapper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wrapper).getResultCode());
    }
}
