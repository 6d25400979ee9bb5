package com.dorbeno.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.dorbeno.logserver.LogServer$Service;
import com.dorbeno.sandbox.AuthActivity;
import com.dorbeno.sandbox.SandboxMessages;
import com.dorbeno.sandbox.SandboxProvider;
import com.dorbeno.sandbox.SandboxReceiver;
import com.dorbeno.sandbox.SandboxService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * Installs the sandbox app's stand-in (stubs/com/dorbeno/sandbox) in Robolectric: package
 * com.dorbeno.sandbox with its service, provider, receiver and sign-in activity in the package manager, the provider
 * under its authority, the receivers for dorbeno.action.REGISTER / dorbeno.intent.REG_SANDBOX and
 * the sandbox's messages, and its services for bindService (its Messenger, and the log server it
 * runs). A service is created when the first client binds, as the system would start it.
 */
public final class SandboxHost {
    public static final String PKG = "com.dorbeno.sandbox";

    /** Installs once per application: a second call (nested fixtures) changes nothing. */
    public static void install(Application app) {
        try {
            app.getPackageManager().getPackageInfo(PKG, 0);
            return;
        } catch (PackageManager.NameNotFoundException notYet) {
        }
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.targetSdkVersion = app.getApplicationInfo().targetSdkVersion;  // the program's target, not Robolectric's API level
        info.applicationInfo.dataDir = new File(new File(app.getApplicationInfo().dataDir).getParentFile(), PKG).getPath();
        new File(info.applicationInfo.dataDir).mkdirs();
        ServiceInfo service = new ServiceInfo();
        service.name = SandboxService.class.getName();
        ProviderInfo provider = new ProviderInfo();
        provider.name = SandboxProvider.class.getName();
        provider.authority = PKG;
        ActivityInfo receiver = new ActivityInfo();
        receiver.name = SandboxReceiver.class.getName();
        service.packageName = provider.packageName = receiver.packageName = PKG;
        service.applicationInfo = provider.applicationInfo = receiver.applicationInfo = info.applicationInfo;
        info.services = new ServiceInfo[] { service };
        info.providers = new ProviderInfo[] { provider };
        info.receivers = new ActivityInfo[] { receiver };
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName auth = new ComponentName(PKG, AuthActivity.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(auth);
        IntentFilter login = new IntentFilter("dorbeno.intent.LOGIN");
        login.addAction("dorbeno.intent.UNLOCK");
        login.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(auth, login);

        Robolectric.setupContentProvider(SandboxProvider.class, PKG);
        IntentFilter registration = new IntentFilter("dorbeno.action.REGISTER");
        registration.addAction("dorbeno.intent.REG_SANDBOX");
        app.registerReceiver(new SandboxReceiver(), registration);
        new SandboxMessages(app);

        serve(app, SandboxService.class);
        serve(app, LogServer$Service.class);  // the log server runs in the sandbox app
    }

    private static void serve(Application app, Class<? extends Service> type) {
        final ComponentName name = new ComponentName(PKG, type.getName());
        final Intent bind = new Intent().setComponent(name);
        final ServiceController<? extends Service> controller = Robolectric.buildService(type, bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, new Binder() {
            private IBinder service;

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                if (service == null) {
                    service = controller.create().get().onBind(bind);
                }
                return service.queryLocalInterface(descriptor);
            }
        });
    }
}
