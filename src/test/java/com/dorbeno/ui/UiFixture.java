package com.dorbeno.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.TestApk;
import com.dorbeno.mdm.samsung.MdmService;
import com.dorbeno.net.NetFixture;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.service.BackupService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Not a test: the management program started on the supported device with the sandbox app's
 * stand-in (NetFixture.App), its own services running as Android would start them, and helpers to
 * hand it a final policy and to open its screens.
 */
public class UiFixture {
    public static final String MDM_PLUGIN = "com.dorbeno.mdm.samsung";
    private static final List<ActivityController> opened = new ArrayList<ActivityController>();
    private static ExecutorService executor;

    public static class App extends NetFixture.App {
        @Override
        public void onCreate() {
            // a fresh serial executor: background tasks of screens left open by earlier tests in this JVM
            // would hold the shared one
            executor = Executors.newSingleThreadExecutor();
            ShadowPausedAsyncTask.overrideExecutor(executor);
            opened.clear();
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, BackupService.class),
                    new ComponentName(this, BackupService.class), Robolectric.setupService(BackupService.class).onBind(null));
            super.onCreate();
            NetFixture.start(this);   // the backend session, started by the program (AppInitializer)
        }
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** A final policy from the server, as DorbenoServerService stores it. */
    public static void finalPolicy(DevicePolicy policy) {
        policy.setType("set_final_policy");
        PolicyClient.getInstance().setPolicy(policy);
        Prefs.setLastUpdate(System.currentTimeMillis());
        idle();
    }

    /**
     * The MDM plug-in on the device: its package with the version file the code reads
     * (assets/csinfo.json) and its service (the stand-in), activated as device admin; the package
     * manager does what the plug-in asks.
     */
    public static void installMdmPlugin(File dir, String version) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        new File(dir, "assets").mkdirs();
        Files.write(new File(dir, "assets/csinfo.json").toPath(), ("{\"version\":\"" + version + "\"}").getBytes("UTF-8"));
        TestApk.install(app, TestApk.build(dir, MDM_PLUGIN, 1));
        MdmService plugin = Robolectric.setupService(MdmService.class);
        plugin.device = new MdmService.Device() {
            public void install(String apkPath) {
                TestApk.install(app, new File(apkPath));
            }

            public void remove(String packageName) {
                shadowOf(app.getPackageManager()).removePackage(packageName);
                app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.dorbeno.mdm.MDM_SERVICE_ACTION"),
                new ComponentName(MDM_PLUGIN, MdmService.class.getName()), plugin.onBind(null));
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(MDM_PLUGIN, "com.dorbeno.mdm.DorbenoDeviceAdminReceiver"));
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    /** Ends the screens a test opened and their background work, so none reaches the next test. */
    public static void close() {
        for (ActivityController controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        executor.shutdownNow();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
