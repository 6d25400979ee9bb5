/*
 * Exercises the loader install path through PolicyServices.enqueueCommand and the BackupService
 * the fixture binds. One test shows an older downloaded loader apk turned into an uninstall; the
 * others reinstall the notes loader for a newer apk, backing up its data first, and follow the
 * backup and restore results reported through MsgRouter. The queue is stepped by next, which polls
 * the head command until it stops waiting, and the test itself removes and installs packages as
 * the system would between steps.
 */
package com.dorbeno.service;

import static com.dorbeno.policy.PolicyFixture.policy;
import static com.dorbeno.policy.PolicyFixture.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import dorbeno.api.ui.BackupFinishedMessage;
import dorbeno.api.ui.RestoreFinishedMessage;

import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.install.TestApk;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.policy.InstallCommand;
import com.dorbeno.policy.InstallCommand.InstallOp;
import com.dorbeno.policy.PolicyFixture;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.standin.LoaderHost;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.DownloadCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackupServiceTest {
    /**
     * The notes app's loader package: the app package with the program's prefix.
     */
    private static final String LOADER = "dorbeno.com.ex.notes";
    /** The results the program reported (BackupFinishedMessage, RestoreFinishedMessage). */
    private final List<Boolean> backups = new CopyOnWriteArrayList<Boolean>(), restores = new CopyOnWriteArrayList<Boolean>();

    @Test
    public void anOlderLoaderApkTurnsTheInstallIntoAnUninstall() {
        PolicyFixture f = new PolicyFixture();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "dorbeno.com.ex.app";
        installed.versionCode = 5;
        // Installed loader at version 5, downloaded archive at version 3.
        shadowOf(f.app.getPackageManager()).installPackage(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "dorbeno.com.ex.app";
        archive.versionCode = 3;
        shadowOf(f.app.getPackageManager()).setPackageArchiveInfo("/data/dl-dorbeno.com.ex.app.apk", archive);

        // the first command waits while BackupService is being bound
        InstallCommand first = new InstallCommand(true, "file:///data/dl-dorbeno.com.ex.app.apk", "dorbeno.com.ex.app", false,
                InstallCommand.CommandType.LOADER);
        PolicyServices.enqueueCommand(f.app, first);
        assertTrue(first.wait);
        // Idling the main looper delivers the bind, so the next command is decided at once.
        shadowOf(Looper.getMainLooper()).idle();

        InstallCommand command = new InstallCommand(true, "file:///data/dl-dorbeno.com.ex.app.apk", "dorbeno.com.ex.app", false,
                InstallCommand.CommandType.LOADER);
        PolicyServices.enqueueCommand(f.app, command);
        // With the service bound the same command comes back as UNINSTALL, no longer waiting, as
        // the archive's version 3 is below the installed 5.
        assertEquals(InstallCommand.InstallOp.UNINSTALL, command.op);
        assertFalse(command.wait);
    }

    @Test
    public void aLoaderReinstalledForItsNewApkIsBackedUpAndRestored() throws Exception {
        PolicyFixture f = loaderToReinstall();
        // A file in the loader's data dir whose contents are compared after the restore.
        File notes = new File(dataDir(f), "files/notes.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "my notes".getBytes("UTF-8"));

        assertEquals(InstallOp.UNINSTALL, next(f).op);   // backed up, and 10 s later
        // At least one backup was reported and every report was a success.
        assertTrue(backups.contains(true) && !backups.contains(false));
        TestApk.uninstall(f.app, LOADER);
        InstallCommand install = next(f);
        assertEquals(InstallOp.INSTALL, install.op);
        TestApk.install(f.app, new File(install.url.substring("file://".length())));
        assertEquals(InstallOp.DONE, next(f).op);   // with the restore started
        // The restore result arrives later, so the looper is run until one is reported.
        assertTrue(until(() -> !restores.isEmpty()));

        assertEquals(Arrays.asList(true), restores);
        // The notes file has its contents back and no backup data is left.
        assertEquals("my notes", new String(Files.readAllBytes(notes.toPath()), "UTF-8"));
        assertFalse(PolicyServices.hasBackupData(f.app));
    }

    @Test
    public void aBackupThatFailsIsRetriedThenTheLoaderIsUninstalledWithoutOne() throws Exception {
        PolicyFixture f = loaderToReinstall();
        // its lib link points at a folder that is gone: its data cannot be read in full
        Files.createSymbolicLink(new File(dataDir(f), "lib").toPath(), new File(dataDir(f), "gone").toPath());

        assertEquals(InstallOp.UNINSTALL, next(f).op);
        // (decided while its fourth attempt still runs)
        assertTrue(until(() -> backups.size() == 4));
        // Four failed reports: the first attempt and three retries, none succeeding.
        assertEquals(Arrays.asList(false, false, false, false), backups);
        // Nothing is kept from the failed attempts.
        assertFalse(PolicyServices.hasBackupData(f.app));
    }

    /**
     * The notes app's loader, made for an earlier build of the app, with the loader stand-in's
     * backup side; its new loader is downloaded and runs under a shared user id, which Android
     * installs only after an uninstall.
     */
    private PolicyFixture loaderToReinstall() throws Exception {
        PolicyFixture f = new PolicyFixture();
        f.app("com.ex.notes");
        // The old loader, version 1, built from the earlier build.
        TestApk.install(f.app, TestApk.build(new File(f.app.getCacheDir(), "old"), LOADER, 1, "earlier build"));
        // Gives the old loader the backup side.
        LoaderHost.install(f.app, LOADER);
        f.apply(policy(rule("com.ex.notes", "add", true, "market")));
        // The new loader is built for the installed app's hash at version 2 with the shared user
        // id, so it differs from the installed one.
        String hash = PackageManagerBase.get().getPackageInfo("com.ex.notes", true).m_hash;
        File loader = TestApk.build(new File(f.app.getCacheDir(), "new"), LOADER, 2, hash, "com.ex.shared");
        // Robolectric's archive parser reads no signatures: the downloaded loader's package info is declared
        shadowOf(f.app.getPackageManager()).setPackageArchiveInfo(loader.getPath(), f.app.getPackageManager().getPackageArchiveInfo(loader.getPath(), 0));
        // The saved download points the loader at the new apk's local file.
        CommandManager.getInstance().saveCommand(new DownloadCommand(LOADER, "file://" + loader, "http://localhost/loader.apk",
                "Notes", null, null, null, true), true);
        MsgRouter router = new MsgRouter(f.app);
        // Each reported backup and restore result lands in the lists the tests check.
        router.register(BackupFinishedMessage.class, msg -> backups.add(((BackupFinishedMessage) msg).success));
        router.register(RestoreFinishedMessage.class, msg -> restores.add(((RestoreFinishedMessage) msg).success));
        return f;
    }

    /** The queue's next command through BackupService, again while it waits (as the install screen refreshes). */
    private static InstallCommand next(PolicyFixture f) throws Exception {
        // The array lets the lambda hand the command out; each round builds a new PolicyServices
        // so the queue reflects installs and uninstalls done since, and re-enqueues the head
        // command until it no longer waits. After 30 s the last command is returned still waiting.
        InstallCommand[] command = new InstallCommand[1];
        until(() -> {
            command[0] = new PolicyServices(f.app).getInstallCommands().get(0);
            PolicyServices.enqueueCommand(f.app, command[0]);
            return !command[0].wait;
        });
        return command[0];
    }

    /** Runs the main looper until the condition holds (or 30 s passed). */
    private static boolean until(Callable<Boolean> condition) throws Exception {
        // Idles then checks, sleeping 50 ms between rounds so background threads can progress;
        // returns false rather than failing when time runs out.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    private static File dataDir(PolicyFixture f) throws Exception {
        // The data directory the package manager reports for the loader.
        return new File(f.app.getPackageManager().getApplicationInfo(LOADER, 0).dataDir);
    }
}
