package com.dorbeno.logserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.dorbeno.csshared.DorbenoLibrary;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.RebindingConnection;
import com.dorbeno.standin.SandboxHost;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import dorbeno.api.log.LogserverStarted;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogServerTest {

    @Test
    public void collectsLogLinesIntoItsFilesServesThemAndKeepsTheSetLevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a process without the sandbox writes its log locally until the log server takes it
        CsLogger.switchToLocalLog(new OutputStream() {
            public void write(int b) {
            }
        });

        // Robolectric's pipe is a file: read until the provider's writer has written
        assertTrue(awaitLog(app, "MobileSpaces version ").startsWith("MobileSpaces version "));  // starts the server
        CsLogger.logInfo("JobTest", "hello log server");
        CsLogger.logDebug("JobTest", "debug line");
        String log = awaitLog(app, "debug line");
        assertTrue(log, log.contains("I/JobTest (") && log.contains("D/JobTest ("));
        assertTrue(readLog(app, "all").contains("hello log server"));   // every stored log

        LogServer.setLogLevel(app, 1);  // debug mode: kept for the server's next start
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.getSharedPreferences("log-prefs", 0).getInt("log_level", 0));
    }

    @Test
    public void answersTheProgramsBindInTheSandboxAndAnnouncesItsStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SandboxHost.install(app);
        // the sandbox app has its library, which the log server waits for before it announces its start
        new File(app.createPackageContext(SandboxHost.PKG, 0).getDir("pub", 0), "libdorbeno.so").createNewFile();
        final CountDownLatch started = new CountDownLatch(1);
        MsgHandler.register(app, LogserverStarted.class, new Runnable() {
            public void run() {
                started.countDown();
            }
        });

        RebindingConnection connection = LogServer.createConnection(app);
        for (int i = 0; i < 300 && started.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(0, started.getCount());
        assertNotNull(((ILogServer) ReflectionHelpers.getField(connection, "service")).getLastLogs(5));
    }

    @Before
    public void reset() {
        // the server starts once the data dir has its shared_prefs folder
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putBoolean("x", true).commit();
        // the log server and the sandbox's context of an earlier test in this sandbox belong to its application
        LogServer.instance = null;
        ReflectionHelpers.setStaticField(DorbenoLibrary.class, "appContext", null);
    }

    @After
    public void detach() {
        CsLogger.setSink(null);
    }

    private static String awaitLog(Application app, String text) throws Exception {
        String log = "";
        for (int i = 0; i < 300 && !log.contains(text); i++) {
            Thread.sleep(50);
            log = readLog(app, "5");
        }
        return log;
    }

    private static String readLog(Application app, String minutes) throws Exception {
        InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://com.dorbeno.log/?min=" + minutes));
        // this host's pipe is a file whose end a fast reader meets before the provider wrote: read once it is written
        for (Thread writer : Thread.getAllStackTraces().keySet()) {
            if (writer instanceof LogServer$Provider$1) {
                writer.join();
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CsUtils.copyStream(in, out, false);  // read to the end: the server closes the pipe
        return out.toString();
    }
}
