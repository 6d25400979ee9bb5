package com.dorbeno;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.TestApk;
import com.dorbeno.mgmt.InstallerApp;
import com.dorbeno.mgmt.R;
import com.dorbeno.net.NetFixture;
import com.dorbeno.net.SandboxInstallChecker;
import com.dorbeno.sandbox.AppList;
import com.dorbeno.service.HandleDownloadsIntentServiceTest;
import com.dorbeno.standin.BackendServer;
import com.dorbeno.standin.SandboxHost;
import com.dorbeno.ui.UiFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Not a test: starts a program as its user does, on this machine as the supported device with the
 * stand-ins (backend server on localhost:8089, sandbox app; the example policy needs no MDM
 * plug-in), and follows its screens:
 * each screen's title and visible text are printed and drawn to target/start/<n>-<screen>.png, and
 * where a screen waits for the user the stand-in account's key and e-mail, a passcode meeting the
 * policy and the continue buttons are given. Where the program opens another app, the user's part
 * there is played too: the app store or the package installer installs the package asked for (the
 * sandbox app by its stand-in), the security settings allow installs from unknown sources, and the
 * system download manager fetches what the program enqueued.
 * mvn -q test -Dtest=Start                        (the management program)
 * mvn -q test -Dtest=Start -Dprogram=installer    (the installer program)
 */
@RunWith(Start.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final String POLICY = "{\"policy_name\":\"Example policy\",\"properties\":{\"passcode_length\":6,\"global_props_url\":\"http://localhost:8089/files/global.props\","
            + "\"require_number\":1,\"enterprise_eula\":\"Use of the workspace is subject to the company's terms.\"},"
            + "\"app_rules\":[{\"package_name\":\"com.ex.notes\",\"title\":\"Notes\",\"command\":\"external\","
            + "\"mandatory\":true,\"source\":\"market\"}]}";

    public static class Runner extends NetFixture.Runner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        /** Runs the program named by -Dprogram (the management program by default). */
        @Override
        protected List<FrameworkMethod> computeTestMethods() {
            List<FrameworkMethod> programs = new ArrayList<FrameworkMethod>(super.computeTestMethods());
            programs.removeIf(m -> !m.getName().equals(System.getProperty("program", "management")));
            return programs;
        }
    }

    /** The installer program on the supported device, trusting the stand-in server. */
    public static class Installer extends InstallerApp {
        @Override
        public void onCreate() {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "5.1");
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
            Settings.Global.putInt(getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);   // as the device ships
            BackendServer.trustOnThisDevice();
            shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE);   // as at install
            super.onCreate();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId = 1;

    @Test
    @Config(application = UiFixture.App.class)
    public void management() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
    }

    @Test
    @Config(application = Installer.class)
    public void installer() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).setClassName(app, "com.dorbeno.mgmt.DelegateActivity"));
    }

    private void start(Intent next) throws Exception {
        File[] old = new File("target/start").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        BackendServer server = BackendServer.start(8089, 8443);
        server.addAccount(NetFixture.KEY, NetFixture.EMAIL, "space1", "key1");
        server.setPolicy(POLICY);
        server.serveFile("global.props", new byte[0]);
        HandleDownloadsIntentServiceTest.deviceDownloads(app);
        if (app instanceof InstallerApp) {
            server.offerSandbox(Files.readAllBytes(TestApk.build(new File("target/start/server"), SandboxHost.PKG, 1).toPath()));
            server.serveFile("global.props", "sideload.prefix=http://localhost:8089/files/\n".getBytes());
        }
        List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
        int n = 0;
        try {
            while (true) {
                ActivityController<? extends Activity> top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
                if (app instanceof InstallerApp && next != null && "dorbeno.action.MAIN".equals(next.getAction())) {
                    handedOver(next);
                    break;
                }
                ResolveInfo info = next == null ? null : app.getPackageManager().resolveActivity(next.cloneFilter(), 0);
                if (next == null) {
                    // the screen closed without opening another: back to the one under it
                    if (top == null || !top.get().isFinishing() || screens.size() == 1) {
                        break;
                    }
                    screens.remove(top);
                    ActivityController<? extends Activity> under = screens.get(screens.size() - 1);
                    deliverResult(under.get(), top.getIntent(), top.get());
                    top.destroy();
                    under.restart().resume();
                    next = follow(++n, under.get());
                } else if (info == null) {
                    Intent other = next;
                    outside(other);
                    settle();
                    if ((next = shadowOf(app).getNextStartedActivity()) == null) {
                        // back from the other app
                        deliverResult(top.get(), other, null);
                        top.pause().stop().restart().resume();
                        next = follow(n, top.get());
                    }
                } else {
                    String name = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
                    Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
                    ActivityController<? extends Activity> reused = null;
                    for (ActivityController<? extends Activity> screen : screens) {
                        if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && screen.get().getClass() == type) {
                            reused = screen;
                        }
                    }
                    // the screens above the one reused, or a screen that finished, are closed
                    for (int i = screens.size() - 1; i >= 0 && screens.get(i) != reused; i--) {
                        if (reused != null || i == screens.size() - 1 && screens.get(i).get().isFinishing()) {
                            screens.remove(i).pause().stop().destroy();
                        } else if (i == screens.size() - 1) {
                            screens.get(i).pause().stop();
                        }
                    }
                    if (reused != null) {
                        reused.newIntent(next);
                    } else {
                        screens.add(Robolectric.buildActivity(type, next).setup());
                    }
                    next = follow(++n, screens.get(screens.size() - 1).get());
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * A screen of another app: the program asked the app store for a package, and the user
     * installs it there; the system then announces the new package.
     */
    private void outside(Intent intent) throws Exception {
        Uri uri = intent.getData();
        System.out.println("  (opens " + (uri != null ? uri : intent) + " outside the program)");
        File apk = null;
        if (uri != null && "market".equals(uri.getScheme()) && uri.getQueryParameter("id") != null) {
            apk = TestApk.build(new File("target/start/store"), uri.getQueryParameter("id"), 1);
            System.out.println("  (the user installs " + uri.getQueryParameter("id") + " from the app store)");
        } else if (uri != null && "file".equals(uri.getScheme())) {
            apk = new File(uri.getPath());
            System.out.println("  (the user confirms the package installer)");
        } else if ("android.settings.SECURITY_SETTINGS".equals(intent.getAction())) {
            System.out.println("  (the user allows installs from unknown sources)");
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
        }
        if (apk != null && SandboxHost.PKG.equals(app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).packageName)) {
            SandboxHost.install(app);   // the sandbox app is played by its stand-in
            PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(SandboxHost.PKG);
            installed.applicationInfo.sourceDir = installed.applicationInfo.publicSourceDir = apk.getPath();
            installed.signatures = new Signature[] { new Signature("0a0b0c") };
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + installed.packageName)));
        } else if (apk != null) {
            TestApk.install(app, apk);
        }
    }

    /** The installer's end: what it left with the sandbox and of its own, and the workspace it opens. */
    private void handedOver(Intent main) {
        try (Cursor key = app.getContentResolver().query(Uri.parse("content://" + SandboxHost.PKG + "/key"), null, null, null, null)) {
            key.moveToFirst();
            System.out.println("== the sandbox holds key " + key.getString(0) + "; the installer's space id: " + Prefs.getSpaceId()
                    + ", its download " + (SandboxInstallChecker.hasSandboxApkDownload(app) ? "kept" : "deleted"));
        }
        System.out.println("  (opens " + main + ": the workspace takes over)");
    }

    /**
     * The system download manager: fetches what the program enqueued from the stand-in server and
     * announces it done; where Robolectric's parser reads no signatures, the archive's info is
     * declared for the program's copy.
     */
    private void download() throws Exception {
        DownloadManager system = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        for (long id = 0, left = shadowOf(system).getRequestCount(); left > 0; id++) {
            DownloadManager.Request request = shadowOf(system).getRequest(id);
            left -= request == null ? 0 : 1;
            if (request != null && ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
                System.out.println("  (the system downloads " + shadowOf(request).getUri() + ")");
                try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                    HandleDownloadsIntentServiceTest.announceDownload(app, id, in.readAllBytes());
                }
            }
        }
    }

    /** Hands the result of a closed screen (or of another app, given no screen) to the screen that asked for it. */
    private static void deliverResult(Activity under, Intent request, Activity closed) {
        Object asked;
        try {
            asked = ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                    "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, request));
        } catch (RuntimeException notForResult) {
            return;
        }
        shadowOf(under).callOnActivityResult(ReflectionHelpers.getField(asked, "requestCode"),
                closed == null ? Activity.RESULT_CANCELED : shadowOf(closed).getResultCode(),
                closed == null ? null : shadowOf(closed).getResultIntent());
    }

    /** Shows the screen, acts where it waits for the user and returns the screen it opens next. */
    private Intent follow(int n, Activity screen) throws Exception {
        boolean acted = false;
        long end = System.currentTimeMillis() + 30000;
        Intent next;
        settle();
        if (screen.isFinishing()) {
            System.out.println("== " + n + " " + screen.getClass().getSimpleName() + " (closes at once)");
        } else {
            show(n, screen);
        }
        while ((next = shadowOf(app).getNextStartedActivity()) == null) {
            if (screen instanceof AppList || screen.isFinishing()) {
                return null;
            }
            if (System.currentTimeMillis() > end) {
                show(n, screen);   // what the screen shows while the program waits
                return null;
            }
            if (!acted) {
                acted = act(screen.getWindow().getDecorView());
            }
            NetFixture.outboxWritten();
            download();
            settle();
            Thread.sleep(10);
        }
        return next;
    }

    private void show(int n, Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        System.out.println("== " + n + " " + name + ": " + screen.getTitle());
        View root = screen.getWindow().getDecorView();
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  (a dialog above it:)");
            print(dialog.getWindow().getDecorView());
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/" + n + "-" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        if (view instanceof EditText && view.isShown()) {
            System.out.println("  " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view instanceof Button ? "  [" + text + "]" : "  " + text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }

    /** What the user enters and presses; true once something was done. */
    private static boolean act(View root) {
        type(root, R.id.registration_key_field, NetFixture.KEY);
        type(root, R.id.registration_email_field, NetFixture.EMAIL);
        type(root, R.id.register_edittext, NetFixture.KEY);
        type(root, R.id.register_email_edittext, NetFixture.EMAIL);
        type(root, R.id.passcode_text, "abc123");
        type(root, R.id.reenter_passcode_text, "abc123");
        type(root, android.R.id.edit, "abc123");   // the sandbox's sign-in
        for (int id : new int[] { android.R.id.button1, R.id.next_button, R.id.d, R.id.T, R.id.continue_button, R.id.registration_submit_button,
                R.id.register_button, R.id.passcode_submit, R.id.start_install_button, R.id.sources_button, R.id.install_button }) {
            View view = root.findViewById(id);
            if (view != null && view.isShown() && view.isEnabled()) {
                if (view instanceof CompoundButton) {
                    ((CompoundButton) view).setChecked(true);
                } else {
                    System.out.println("  (presses " + ((TextView) view).getText() + ")");
                    return view.performClick();
                }
            }
        }
        return false;
    }

    private static void type(View root, int id, String text) {
        View view = root.findViewById(id);
        if (view instanceof EditText && view.isShown()) {
            ((EditText) view).setText(text);
        }
    }

    /**
     * Runs the main looper a task at a time and the services the program started, as the system
     * would (a bind repeats its start), until all is done or a screen was started.
     */
    private void settle() {
        String previous = null;
        while (shadowOf(app).peekNextStartedActivity() == null) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())
                    && !started.toUri(0).equals(previous)) {
                previous = started.toUri(0);
                Service service = services.get(started.getComponent().getClassName());
                if (service == null) {
                    Class<? extends Service> type = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                            started.getComponent().getClassName()).asSubclass(Service.class);
                    Object running = null;
                    try {
                        running = ReflectionHelpers.getStaticField(type, "instance");   // the one the program created
                    } catch (RuntimeException none) {
                    }
                    service = running instanceof Service ? (Service) running : Robolectric.buildService(type, started).create().get();
                    services.put(started.getComponent().getClassName(), service);
                }
                service.onStartCommand(started, 0, ++startId);
            }
        }
    }
}
