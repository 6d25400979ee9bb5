/*
 * Follows enterprise app downloads from the command queue through the system download manager to
 * HandleDownloadsIntentService. Setup resets and starts the program's download and install
 * singletons on a fixture with one enterprise rule, makes the system manager hand out ids from 1,
 * registers a provider for the finished files and zeroes the retry delay. Each test plays the
 * system's part with finishDownload: the request is marked done, its file served, completion
 * broadcast and the handler service run by hand. The checks cover the copied file and
 * DownloadCompletedMsg, retries of a bad file ending in a failed state, and persisted commands
 * started at most four at a time.
 */
package com.dorbeno.service;

import static com.dorbeno.policy.PolicyFixture.policy;
import static com.dorbeno.policy.PolicyFixture.rule;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.dorbeno.api.Msg;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.install.DownloadSequenceManager;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.policy.PolicyFixture;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.DownloadCommand;
import com.dorbeno.util.PackageInstallUtils;

import dorbeno.api.downloads.DownloadCompletedMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HandleDownloadsIntentServiceTest {
    private static final String PKG = "com.ex.corp";
    private static final String URL = "http://localhost/corp.apk";
    private PolicyFixture f;
    /**
     * Messages the handler announced, gathered by the listener registered in setup.
     */
    private final List<Msg> completed = new ArrayList<Msg>();

    /**
     * Stand-in for the system's download provider: serves the finished file. (The system manager's
     * local uri is given as file:///cache/..., which the handler reads through the provider.)
     */
    public static class DownloadsProvider extends ContentProvider {
        /**
         * The file the next openFile serves; announceDownload replaces it before each broadcast.
         * Static because Robolectric creates the provider instance itself.
         */
        static File served;

        /**
         * Serves the same file for any uri, read-only.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Only openFile is used here; the other operations do nothing.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        f = new PolicyFixture();
        // One mandatory enterprise rule for PKG, so its download belongs to the policy.
        f.apply(policy(rule(PKG, "add", true, "enterprise")));
        // The fixture leaves these singletons alone, so they are cleared here before init binds
        // them to this test's application.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PackageInstallUtils.class, "instance", null);
        DownloadManager.init(f.app);
        deviceDownloads(f.app);
        PackageInstallUtils.init(f.app);
        DownloadSequenceManager.setAppContext(f.app);
        // A zero delay lets a retry run at once, so awaitRetry only has to join its thread.
        HandleDownloadsIntentService.retryDelayMs = 0;
        // Every DownloadCompletedMsg is recorded; the failure test expects none.
        new MsgRouter(f.app).register(DownloadCompletedMsg.class, new MsgListener() {
            public void onMessage(Msg msg) {
                completed.add(msg);
            }
        });
    }

    @Test
    public void aFinishedDownloadIsCopiedValidatedAndAnnounced() throws Exception {
        DownloadCommand command = new DownloadCommand(PKG, URL, URL, "Corp", null, null, null, true);
        // Starts the system request and sets command.downloadId, which finishDownload then uses.
        CommandManager.getInstance().download(command);
        String local = HandleDownloadsIntentService.getDownloadFilePath(f.app, PKG);
        PackageInfo archive = new PackageInfo();
        archive.packageName = PKG;
        // Declares archive info for the handler's local copy, since the bytes written are only a
        // few.
        shadowOf(f.app.getPackageManager()).setPackageArchiveInfo(local, archive);

        finishDownload(f.app, command.downloadId, new byte[] { 'P', 'K', 1, 2, 3 });

        // Copied byte for byte to the local path; the message carries the package and file uri,
        // and the stored command's uri now points at the local file.
        assertArrayEquals(new byte[] { 'P', 'K', 1, 2, 3 }, Files.readAllBytes(new File(local).toPath()));
        assertEquals(PKG, ((DownloadCompletedMsg) completed.get(0)).package_name);
        assertEquals("file://" + local, ((DownloadCompletedMsg) completed.get(0)).uri);
        assertEquals("file://" + local, CommandManager.getInstance().getByPackage(PKG).uri);
    }

    @Test
    public void aBadFileIsDownloadedAgainThenTheAppFails() throws Exception {
        CommandManager.getInstance().enqueue(new DownloadCommand(PKG, URL, URL, "Corp", null, null, null, true));
        long previous = 0;
        for (int attempt = 0; attempt < 3; attempt++) {
            // Each attempt must use a new download id, so a retry enqueues a fresh system request.
            long id = CommandManager.getInstance().getByPackage(PKG).downloadId;
            assertNotEquals(previous, id);
            finishDownload(f.app, id, "not an apk".getBytes());
            // Waits for the retry thread before the counter is read.
            awaitRetry();
            // retriesCounter rises by one per bad file: 1, 2, 3.
            assertEquals(attempt + 1, CommandManager.getInstance().getByPackage(PKG).retriesCounter);
            previous = id;
        }
        // A fourth bad file, after three retries, removes the command and marks the app as failed
        // to download, with no completion message.
        finishDownload(f.app, CommandManager.getInstance().getByPackage(PKG).downloadId, "not an apk".getBytes());

        assertNull(CommandManager.getInstance().getByPackage(PKG));
        assertEquals(AppState.OffMarketAppDownloadFailed, CSAAppManager.getAppInfo(PKG).state);
        assertEquals(0, completed.size());
    }

    @Test
    public void serverInstallsArePersistedAndDownloadedFourAtATimeInPolicyOrder() throws Exception {
        String[] apps = { "com.ex.a", "com.ex.b", "com.ex.c", "com.ex.d", "com.ex.e" };
        f.apply(policy(rule(apps[0], "add", true, "enterprise"), rule(apps[1], "add", true, "enterprise"),
                rule(apps[2], "add", true, "enterprise"), rule(apps[3], "add", true, "enterprise"),
                rule(apps[4], "add", true, "enterprise")));
        // the server's install_app commands, the last app first
        for (int i = apps.length - 1; i >= 0; i--) {
            // Enqueued last app first, so the start order seen below follows the policy, not
            // arrival.
            PolicyServices.enqueueCommand(f.app, new DownloadCommand(apps[i], URL + i, URL + i, apps[i], null, null, null, true));
        }
        // kept in the commands database: the next process's manager reads them back
        ReflectionHelpers.setStaticField(CommandManager.class, "instance", null);
        // Re-created from the database to prove the commands were written, not only held in
        // memory.
        CommandManager.init(f.app);
        // All five are stored, four of them pending.
        assertEquals(5, CommandManager.getInstance().getAllCommands().size());
        assertEquals(4, CommandManager.getInstance().countPendingCommands());
        // two slots are kept for the head of the policy's order: the third app waits
        assertEquals(0, CommandManager.getInstance().getByPackage(apps[2]).downloadId);
        // The first app's download has started.
        assertNotEquals(0, CommandManager.getInstance().getByPackage(apps[0]).downloadId);

        // the first app's download completes: the waiting one starts
        PackageInfo archive = new PackageInfo();
        archive.packageName = apps[0];
        shadowOf(f.app.getPackageManager()).setPackageArchiveInfo(HandleDownloadsIntentService.getDownloadFilePath(f.app, apps[0]), archive);
        // Finishing the first frees a slot, and the third app gets an id.
        finishDownload(f.app, CommandManager.getInstance().getByPackage(apps[0]).downloadId, new byte[] { 'P', 'K' });
        long third = CommandManager.getInstance().getByPackage(apps[2]).downloadId;
        assertNotEquals(0, third);
        android.app.DownloadManager system = DownloadManager.getInstance().getSystemManager();
        // Its system request carries its own url, index 2.
        assertEquals(URL + 2, shadowOf(shadowOf(system).getRequest(third)).getUri().toString());
    }

    /**
     * The system download manager as on a device: download ids start at 1 (0 means "not started"
     * to the commands), finished files are served by its provider.
     */
    public static void deviceDownloads(Application app) {
        android.app.DownloadManager system = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueuing and removing one request uses up the first id, so the program's requests get
        // ids from 1.
        system.remove(system.enqueue(new android.app.DownloadManager.Request(Uri.parse(URL))));
        // The provider is registered under the downloads authority that the handler reads through.
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
    }

    /** The system download manager finishes a download and announces it; the handler service runs. */
    public static void finishDownload(Application app, long id, byte[] content) throws IOException {
        // The completion broadcast starts services; idling lets it be delivered.
        announceDownload(app, id, content);
        shadowOf(Looper.getMainLooper()).idle();
        Intent handle;
        do {
            // Skips services that are not the handler; if none is the handler the queue runs dry
            // and the null intent throws.
            handle = shadowOf(app).getNextStartedService();
        } while (!handle.getComponent().getClassName().equals(HandleDownloadsIntentService.class.getName()));
        // Runs the handler's work synchronously on the found intent.
        Robolectric.buildIntentService(HandleDownloadsIntentService.class, handle).create().handleIntent();
        // Lets main-thread work posted by the handler run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system download manager's part: the download is marked done, its file served and its end announced. */
    public static void announceDownload(Application app, long id, byte[] content) throws IOException {
        android.app.DownloadManager.Request request = shadowOf((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        ((ShadowDownloadManager.ShadowRequest) org.robolectric.shadow.api.Shadow.extract(request))
                .setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        request.setDestinationUri(Uri.parse("file:///cache/download-" + id + ".apk"));
        // A new temp file each call holds the content.
        DownloadsProvider.served = File.createTempFile("download", ".apk");
        FileOutputStream out = new FileOutputStream(DownloadsProvider.served);
        out.write(content);
        out.close();
        // Robolectric's archive parser reads no signatures: an apk's package is declared for the program's copy
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(DownloadsProvider.served.getPath(), 0);
        // When the served file parses as an apk, its archive info is declared at the program's
        // copy path; for other content the lookup gives null and nothing is declared.
        if (archive != null) {
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(HandleDownloadsIntentService.getDownloadFilePath(app, archive.packageName), archive);
        }

        // The completion broadcast with this id is what starts the handler.
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private static void awaitRetry() throws InterruptedException {
        // Joins each live thread named invaliddownload so a retry the handler started has
        // finished; returns at once if none runs.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("invaliddownload".equals(t.getName())) {
                t.join();
            }
        }
    }
}
