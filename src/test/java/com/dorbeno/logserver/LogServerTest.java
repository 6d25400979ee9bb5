package com.dorbeno.logserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogServerTest {

    @Test
    public void collectsLogLinesIntoItsFilesAndServesThemAtTheSetLevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the server starts once the data dir has its shared_prefs folder
        app.getSharedPreferences("prefs", 0).edit().putBoolean("x", true).commit();
        // a process without the sandbox writes its log locally until the log server takes it
        CsLogger.switchToLocalLog(new OutputStream() {
            public void write(int b) {
            }
        });

        // Robolectric's pipe is a file: read until the provider's writer has written
        assertTrue(awaitLog(app, "MobileSpaces version ").startsWith("MobileSpaces version "));  // starts the server
        CsLogger.logInfo("JobTest", "hello log server");
        CsLogger.logDebug("JobTest", "debug line one");
        String log = awaitLog(app, "hello log server");
        assertTrue(log, log.contains("I/JobTest ("));
        assertFalse(log, log.contains("debug line one"));

        LogServer.setLogLevel(app, 1);  // debug mode
        shadowOf(Looper.getMainLooper()).idle();
        CsLogger.logDebug("JobTest", "debug line two");
        assertTrue(awaitLog(app, "debug line two").contains("D/JobTest ("));
    }

    @After
    public void detach() {
        CsLogger.setSink(null);
        LogServer.logLevel = 0;
    }

    private static String awaitLog(Application app, String text) throws Exception {
        String log = "";
        for (int i = 0; i < 100 && !log.contains(text); i++) {
            Thread.sleep(50);
            log = readLog(app);
        }
        return log;
    }

    private static String readLog(Application app) throws Exception {
        InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://com.dorbeno.log/?min=5"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CsUtils.copyStream(in, out, false);  // read to the end: the server closes the pipe
        return out.toString();
    }
}
