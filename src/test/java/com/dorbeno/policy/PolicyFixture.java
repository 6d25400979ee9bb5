package com.dorbeno.policy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.install.PkgUtils;
import com.dorbeno.install.TestApk;
import com.dorbeno.service.BackupService;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.GlobalProps;
import com.dorbeno.util.MgmtUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Not a test: starts the policy manager behind its provider with a remote policy client, the app
 * state store, the download commands and BackupService as the management program joins them, on
 * the supported device (Android 5.1). The test installs apps and their workspace loaders from apks
 * (app, loader), whose statuses the program reads from the package manager.
 */
public class PolicyFixture {
    public final Application app = RuntimeEnvironment.getApplication();

    public PolicyFixture() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ReflectionHelpers.setStaticField(PolicyClient.class, "instance", null);
        ReflectionHelpers.setStaticField(PolicyServices.class, "backupServices", null);
        ReflectionHelpers.setStaticField(CommandManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PackageManagerBase.class, "instance", null);
        ReflectionHelpers.setStaticField(PkgUtils.class, "cacheHelper", null);
        // the management program is this package, where dorbeno.action.MAIN resolves
        ReflectionHelpers.setStaticField(MgmtUtils.class, "mgmtPackageName", app.getPackageName());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BackupService.class),
                new ComponentName(app, BackupService.class), Robolectric.setupService(BackupService.class).onBind(null));
        Prefs.initPrefs(app, true);
        GlobalProps.initSync(app);
        CSAAppManager.setContext(app);
        CommandManager.init(app);
        PolicyClient.init(app);
    }

    /** An app the user installed on the device. */
    public void app(String pkg) throws Exception {
        TestApk.install(app, TestApk.build(new File(app.getCacheDir(), "apks"), pkg, 1));
    }

    /** The workspace loader of an app installed in the sandbox. */
    public void loader(String pkg) throws Exception {
        TestApk.install(app, TestApk.loader(new File(app.getCacheDir(), "apks"), pkg));
    }

    public static DevicePolicy.AppPolicy rule(String pkg, String command, boolean mandatory, String source) {
        DevicePolicy.AppPolicy rule = new DevicePolicy.AppPolicy();
        rule.package_name = pkg;
        rule.title = pkg;
        rule.command = command;
        rule.mandatory = mandatory;
        rule.source = source;
        return rule;
    }

    public static DevicePolicy policy(DevicePolicy.AppPolicy... rules) {
        DevicePolicy policy = new DevicePolicy();
        policy.setType("set_final_policy");
        policy.policy_name = "test policy";
        policy.app_rules = rules;
        return policy;
    }

    /** The server's set_final_policy, as DorbenoServerService hands it on. */
    public void apply(DevicePolicy policy) {
        PolicyClient.getInstance().setPolicy(policy);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
