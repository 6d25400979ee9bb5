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
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.logserver.LogServer$Service;
import com.dorbeno.sandbox.AuthActivity;
import com.dorbeno.sandbox.SandboxMessages;
import com.dorbeno.sandbox.SandboxProvider;
import com.dorbeno.sandbox.SandboxReceiver;
import com.dorbeno.sandbox.SandboxService;
import com.dorbeno.sandbox.UploadService;
import com.dorbeno.util.CsUtils;

import dorbeno.api.loader.ApkCopied;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * Installs the sandbox app's stand-in (stubs/com/dorbeno/sandbox) in Robolectric: package
 * com.dorbeno.sandbox with its services, provider, receiver and sign-in activity in the package manager, the provider
 * under its authority, the receivers for dorbeno.action.REGISTER / dorbeno.intent.REG_SANDBOX and
 * the sandbox's messages, and its services for bindService (its Messenger, and the log server it
 * runs). A service is created when the first client binds, as the system would start it; the upload
 * service is started by start().
 */
public final class SandboxHost {
    public static final String PKG = "com.dorbeno.sandbox";
    private static ServiceController<UploadService> upload;
    private static int starts;

    /** Installs once per application: a second call (nested fixtures) changes nothing. */
    public static void install(final Application app) {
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
        ComponentName uploads = new ComponentName(PKG, UploadService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(uploads);
        shadowOf(app.getPackageManager()).addIntentFilterForService(uploads, new IntentFilter("dorbeno.upload"));
        upload = null;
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
        // Robolectric reads no apk's signature (its StrictJarFile is native): the platform's part for
        // the apps the sandbox copied, which are read with the signature they were made with
        new MsgRouter(app).register(ApkCopied.class, new MsgListener() {
            public void onMessage(Msg msg) {
                for (File apk : CsUtils.listFilesSafe(new File(CsUtils.getSandboxDataDir(app) + "/app_csapks"))) {
                    PackageInfo copied = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
                    copied.signatures = new Signature[] { new Signature("0a0b0c") };
                    shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), copied);
                }
            }
        });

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

    /**
     * The system's part in a start of the sandbox's upload service by its implicit intent
     * (dorbeno.upload): Robolectric runs no other app's service, while a device starts the service it
     * resolves to: created once, each start run on the main thread. Null for an intent that does not
     * resolve to a sandbox service.
     */
    public static ComponentName start(Application app, final Intent intent) {
        ResolveInfo match = intent.getComponent() == null ? app.getPackageManager().resolveService(intent, 0) : null;
        if (match == null || !PKG.equals(match.serviceInfo.packageName)) {
            return null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (upload == null) {
                    upload = Robolectric.buildService(UploadService.class, intent);   // (create runs the looper)
                    upload.create();
                }
                upload.withIntent(intent).startCommand(0, ++starts);
            }
        });
        return new ComponentName(PKG, match.serviceInfo.name);
    }
}
