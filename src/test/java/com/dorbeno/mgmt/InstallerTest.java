package com.dorbeno.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.net.TaskbarUpdateNotifier;
import com.dorbeno.standin.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The installer program: its launcher's routing and its registration screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstallerApp.class)
public class InstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void supportedDevice() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
    }

    @After
    public void endInstallerModes() {
        // process-wide: the next test runs the management program
        ReflectionHelpers.setStaticField(DorbenoServerService.class, "installerMode", false);
        ReflectionHelpers.setStaticField(TaskbarUpdateNotifier.class, "csInstallerMode", false);
    }

    @Test
    public void routesToRegistrationUntilTheSandboxIsDownloadedThenToItsInstall() throws Exception {
        assertEquals(RegActivity.class.getName(), route());

        File apk = new File(app.getApplicationInfo().dataDir + "/downloads/dl-com.dorbeno.sandbox.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);
        assertEquals(AllowSourcesActivity.class.getName(), route());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 1);
        assertEquals(InstallSandboxActivity.class.getName(), route());
    }

    @Test
    public void registrationShowsTheNetworkErrorThenTheDomainErrorForAnUnknownKey() throws Exception {
        Activity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        TextView error = (TextView) reg.findViewById(R.id.regerror_textview);

        register(reg, "5ABC-DEFG");   // nothing answers at the domain-list URL
        waitFor(error, reg.getString(R.string.e1002_no_network));

        BackendServer server = BackendServer.start(8089, 8443);
        try {
            server.addAccount("5ABC-DEFG", "user@example.com", "space1", "key1");
            register(reg, "9XXX-XXXX");
            waitFor(error, reg.getString(R.string.e1012_failed_parsing_domains));
        } finally {
            server.stop();
        }
    }

    @Test
    public void registrationIsRefusedOnX86() {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        Activity reg = Robolectric.buildActivity(RegActivity.class).setup().get();

        assertFalse(reg.findViewById(R.id.register_button).isEnabled());
        assertEquals(reg.getString(R.string.e1015_cpu_x86), ((TextView) reg.findViewById(R.id.regerror_textview)).getText().toString());
    }

    private String route() {
        Robolectric.buildActivity(DelegateActivity.class).create();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static void register(Activity reg, String key) {
        ((EditText) reg.findViewById(R.id.register_email_edittext)).setText("user@example.com");
        ((EditText) reg.findViewById(R.id.register_edittext)).setText(key);
        ((Button) reg.findViewById(R.id.register_button)).performClick();
    }

    private static void waitFor(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, view.getText().toString());
    }
}
