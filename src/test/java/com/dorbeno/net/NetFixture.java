package com.dorbeno.net;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.Settings;

import com.dorbeno.api.Msg;
import com.dorbeno.client.PersistedMessageSender;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csshared.VpnManager;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.install.PkgUtils;
import com.dorbeno.install.TestApk;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.DorbenoMgmtApp;
import com.dorbeno.pkg.holder.Environment;
import com.dorbeno.policy.DeviceAdminWrapper;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.service.HandleDownloadsIntentServiceTest;
import com.dorbeno.standin.BackendServer;
import com.dorbeno.standin.SandboxHost;
import com.dorbeno.ui.frag.SplashFragment;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.FileUploadClient;
import com.dorbeno.util.GlobalProps;
import com.dorbeno.util.LockManager;
import com.dorbeno.util.PackageInstallUtils;
import com.dorbeno.util.PersistentQueue;
import com.dorbeno.util.WifiConfigurationManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Not a test: the management program on the supported device (Android 5.1 on ARMv7, process
 * :netui, the sandbox app installed) with the stand-in backend on localhost; the backend session is
 * started as the program starts it.
 */
public class NetFixture {
    public static final String KEY = "5ABC-DEFG", EMAIL = "user@example.com";
    /** Free ports of this machine, so runs side by side do not meet. */
    private final int httpPort = freePort(), wssPort = freePort();
    public final String host = "localhost:" + wssPort;

    /** The management program, started on a device the code supports, with no state left over. */
    public static class App extends DorbenoMgmtApp {
        public void onCreate() {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "5.1");
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] { "armeabi-v7a" });
            for (Class c : new Class[] { DorbenoServerService.class, PolicyClient.class, LockManager.class,
                    PackageManagerBase.class, DownloadManager.class, CommandManager.class, PackageInstallUtils.class,
                    Environment.class, PersistedMessageSender.class, DeviceAdminWrapper.class }) {
                ReflectionHelpers.setStaticField(c, "instance", null);
            }
            controller = null;
            ReflectionHelpers.setStaticField(DorbenoServerService.class, "installerMode", false);
            ReflectionHelpers.setStaticField(PersistedMessageSender.class, "watcher", null);
            ReflectionHelpers.setStaticField(PkgUtils.class, "cacheHelper", null);
            ReflectionHelpers.setStaticField(SplashFragment.class, "installedConflicts", null);
            ReflectionHelpers.setStaticField(VpnManager.class, "context", null);
            ReflectionHelpers.setStaticField(HttpUploader.class, "client", null);
            ReflectionHelpers.setStaticField(GlobalProps.class, "globalUrl", null);
            ReflectionHelpers.setStaticField(GlobalProps.class, "props", null);
            ReflectionHelpers.setStaticField(WifiConfigurationManager.class, "instance", null);
            ReflectionHelpers.setStaticField(WifiConfigurationManager.class, "appContext", null);
            ReflectionHelpers.setStaticField(FileUploadClient.class, "uploadDir", null);
            ReflectionHelpers.setStaticField(FileUploadClient.class, "sandboxContext", null);
            BackendServer.trustOnThisDevice();
            ShadowApplication.setProcessName(getPackageName() + ":netui");
            shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE);   // as at install
            // an installed app is signed
            PackageInfo self = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
            self.signatures = new Signature[] { new Signature("0102030405") };
            FeatureInfo wifi = new FeatureInfo();
            wifi.name = "android.hardware.wifi";
            shadowOf(getPackageManager()).addSystemAvailableFeature(wifi);
            Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            Settings.Global.putInt(getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
            SandboxHost.install(this);
            // the sandbox app: an apk signed with the same key
            PackageInfo sandbox = shadowOf(getPackageManager()).getInternalMutablePackageInfo(SandboxHost.PKG);
            sandbox.signatures = self.signatures;
            try {
                sandbox.applicationInfo.sourceDir = sandbox.applicationInfo.publicSourceDir =
                        TestApk.build(getCacheDir(), SandboxHost.PKG, 1).getPath();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }

        /** The sandbox's upload service is started by its implicit intent (SandboxHost.start). */
        @Override
        public ComponentName startService(Intent service) {
            ComponentName sandbox = SandboxHost.start(this, service);
            return sandbox != null ? sandbox : super.startService(service);
        }
    }

    /**
     * Robolectric's android-all carries a few platform org.apache.http classes (an SSLSocketFactory
     * among them) that do not fit the httpclient the app brings; the sandbox leaves that package to
     * the class path, where httpclient comes first, as a device of the code's era has one library.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http")
                    // (a class entry too: sandboxes are shared by configurations equal without packages)
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    public final App app = (App) RuntimeEnvironment.getApplication();
    public BackendServer server = BackendServer.start(httpPort, wssPort);
    public final List<Msg> msgs = new CopyOnWriteArrayList<Msg>();
    public DorbenoServerService service;
    /** The session's service, created once in an application as Android creates it. */
    private static ServiceController<DorbenoServerService> controller;
    private static int startId;

    public NetFixture() {
        server.addAccount(KEY, EMAIL, "space1", "key1");
        HandleDownloadsIntentServiceTest.deviceDownloads(app);   // the system download manager
    }

    /** The device registered earlier: space id and key and the backend host are stored. */
    public NetFixture registered() {
        Prefs.setSpaceId("space1");
        Prefs.setSpaceKey("key1");
        AppInitializer.saveHostId(host);
        return this;
    }

    /** A registered device starts its session (the program's start); returns once it sent device_info. */
    public NetFixture session() {
        registered();
        DorbenoServerService.start(app);
        start();
        await("device_info");
        return this;
    }

    /**
     * Runs the session's starts so far (the program's startService calls) as the system would.
     * Robolectric records each bindService too: the bind that follows its start is skipped.
     */
    public DorbenoServerService start() {
        service = start(app);
        return service;
    }

    /** The same for the program's own start (UiFixture.App); a later start() runs the same service. */
    public static DorbenoServerService start(Application app) {
        Intent started;
        String previous = null;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() == null
                    || !DorbenoServerService.class.getName().equals(started.getComponent().getClassName())
                    || started.toUri(0).equals(previous)) {
                continue;
            }
            previous = started.toUri(0);
            if (controller == null) {
                controller = Robolectric.buildService(DorbenoServerService.class, started).create();
            }
            controller.withIntent(started).startCommand(0, ++startId);
        }
        return controller.get();
    }

    public void listen(Class... types) {
        MsgRouter router = new MsgRouter(app);
        for (Class type : types) {
            router.register(type, new MsgListener() {
                public void onMessage(Msg msg) {
                    msgs.add(msg);
                }
            });
        }
    }

    /** Runs the main looper until the condition holds (or 15 s passed). */
    public boolean until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /** The first message of this type that arrived, waiting for it. */
    public <T extends Msg> T awaitMsg(final Class<T> type) {
        final Object[] found = new Object[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                for (Msg m : msgs) {
                    if (type.isInstance(m)) {
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            }
        });
        return type.cast(found[0]);
    }

    /** The next document of this type the device sent to the backend (waiting up to 15 s). */
    public Map<String, Object> await(String type) {
        long end = System.currentTimeMillis() + 15000;
        Map<String, Object> doc;
        while ((doc = server.await(type, 100)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            outboxWritten();
        }
        return doc;
    }

    /**
     * Robolectric's FileObserver reports no CLOSE_WRITE: stands in for the kernel telling the
     * outbox watcher that queue files were written.
     */
    public static void outboxWritten() {
        FileObserver watcher = ReflectionHelpers.getStaticField(PersistedMessageSender.class, "watcher");
        if (watcher != null && PersistentQueue.getQueueSize() > 0) {
            watcher.onEvent(FileObserver.CLOSE_WRITE, null);
        }
    }

    /** The backend sends a policy and then the final policy, as it does after device_info. */
    public void policy(String json) {
        server.push("{\"type\":\"set_policy\"," + json.substring(1));
        server.push("{\"type\":\"set_final_policy\"," + json.substring(1));
    }

    /** The backend goes down and comes back (same address, same accounts). */
    public void restartServer() {
        server.stop();
        server = BackendServer.start(httpPort, wssPort);
        server.addAccount(KEY, EMAIL, "space1", "key1");
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        if (service != null) {
            service.getClient().setCanAutoReconnect(false);
            service.disconnect();
        }
        server.stop();
    }
}
