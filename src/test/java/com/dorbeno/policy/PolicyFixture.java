package com.dorbeno.policy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.CSAPackageInfoEx;
import com.dorbeno.install.PackageHashOptions;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.install.PackageStatus;
import com.dorbeno.service.BackupService;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.GlobalProps;
import com.dorbeno.util.MgmtUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Not a test: starts the policy manager behind its provider with a remote policy client, the app
 * state store, the download commands and BackupService as the management program joins them, on
 * the supported device (Android 5.1). Package statuses come from the test through status(), since
 * the package cache needs real apks.
 */
public class PolicyFixture {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, PackageStatus> statuses = new HashMap<String, PackageStatus>();

    public PolicyFixture() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ReflectionHelpers.setStaticField(PolicyClient.class, "instance", null);
        ReflectionHelpers.setStaticField(PolicyServices.class, "backupServices", null);
        ReflectionHelpers.setStaticField(CommandManager.class, "instance", null);
        // the management program is this package, where dorbeno.action.MAIN resolves
        ReflectionHelpers.setStaticField(MgmtUtils.class, "mgmtPackageName", app.getPackageName());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
        // the backend session service's filter, which the policy manager binds (DorbenoServerService)
        ComponentName net = new ComponentName(app, "com.dorbeno.net.DorbenoServerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(net);
        shadowOf(app.getPackageManager()).addIntentFilterForService(net, new IntentFilter("dorbeno.action.NET2"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BackupService.class),
                new ComponentName(app, BackupService.class), Robolectric.setupService(BackupService.class).onBind(null));
        Prefs.initPrefs(app, true);
        GlobalProps.initSync(app);
        CSAAppManager.setContext(app);
        CommandManager.init(app);
        PolicyClient.init(app);
        ReflectionHelpers.setField(CSAPolicyManager.instance, "packageChecker", new PackageManagerBase() {
            public PackageStatus getStatus(String pkg) {
                return status(pkg);
            }
            public CSAPackageInfoEx getPackageInfo(String pkg, boolean fullCheck) {
                throw new UnsupportedOperationException();
            }
            public String exportPackageHash(String pkg, OutputStream os, PackageHashOptions options) {
                throw new UnsupportedOperationException();
            }
            public List getPackagesInfo(List filter, boolean fullCheck, boolean trackProgress) {
                throw new UnsupportedOperationException();
            }
            public void clearPackageCache(String name) {
            }
            public List getInstalledPackages2() {
                throw new UnsupportedOperationException();
            }
            public List getCachedPackageInfos() {
                throw new UnsupportedOperationException();
            }
            public List getSystemPackagesInfo() {
                throw new UnsupportedOperationException();
            }
        });
    }

    public PackageStatus status(String pkg) {
        PackageStatus status = statuses.get(pkg);
        return status == null ? PackageStatus.NotInstalled : status;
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
