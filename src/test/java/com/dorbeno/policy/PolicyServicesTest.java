/*
 * Sets a device where a policy's app rules meet installed apps, installed loaders, a saved
 * download and recorded install states, then checks the install queue and the counters
 * PolicyServices derives from them. The policy is applied through the policy client with the main
 * looper idled, PolicyServices is built afterward and reads that state, and the content provider
 * query reads the same state as the sandbox sees it. A second policy, whose one app has both app
 * and loader in place, shows the queue reduced to DONE.
 */
package com.dorbeno.policy;

import static com.dorbeno.policy.PolicyFixture.policy;
import static com.dorbeno.policy.PolicyFixture.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.dorbeno.policy.InstallCommand.CommandType;
import com.dorbeno.policy.InstallCommand.InstallOp;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.DownloadCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PolicyServicesTest {

    @Test
    public void appRulesAndStatesBecomeTheInstallQueue() throws Exception {
        // A new fixture clears the static singletons left by earlier tests before anything is
        // installed.
        PolicyFixture f = new PolicyFixture();
        f.app("com.ex.loader");   // app installed, its loader missing
        f.app("com.ex.broken");
        f.app("com.ex.skipped");
        f.loader("com.ex.gone");   // optional app removed: its loader goes
        f.app("com.ex.done");
        f.loader("com.ex.done");
        // Eight rules: play is a mandatory market app with nothing installed, blocked is blocked,
        // corp comes from the enterprise source, and done has app and loader in place.
        f.apply(policy(rule("com.ex.play", "add", true, "market"), rule("com.ex.loader", "add", false, "market"),
                rule("com.ex.gone", "optional", false, "market"), rule("com.ex.blocked", "block", true, "market"),
                rule("com.ex.corp", "add", true, "enterprise"), rule("com.ex.broken", "add", true, "market"),
                rule("com.ex.skipped", "optional", false, "market"), rule("com.ex.done", "add", true, "market")));
        // A saved download for the loader package gives its INSTALL command the local file url
        // asserted below, not the remote one.
        CommandManager.getInstance().saveCommand(new DownloadCommand("dorbeno.com.ex.loader", "file:///data/dl-loader.apk",
                "http://localhost/loader.apk", "Loader", null, null, null, false), false);
        CSAAppManager.setPackageState("com.ex.broken", AppState.InstallSkipped);   // mandatory: a failure
        CSAAppManager.setPackageState("com.ex.skipped", AppState.InstallFailed);   // optional: a skip

        PolicyServices services = new PolicyServices(f.app);
        List<InstallCommand> queue = services.getInstallCommands();
        // Four commands: play goes to the Play list instead of the queue, blocked and done yield
        // none, and skipped, an optional app in a failed state, is left out.
        assertEquals(4, queue.size());
        // Expected order is the failure, the loader install, the uninstall, then the off-market
        // wait; a change in ordering breaks these indexes.
        assertCommand(queue.get(0), InstallOp.FAILURE, "dorbeno.com.ex.broken", CommandType.LOADER);
        assertCommand(queue.get(1), InstallOp.INSTALL, "dorbeno.com.ex.loader", CommandType.LOADER);
        assertEquals("file:///data/dl-loader.apk", queue.get(1).url);
        assertCommand(queue.get(2), InstallOp.UNINSTALL, "dorbeno.com.ex.gone", CommandType.UNINSTALL);
        assertCommand(queue.get(3), InstallOp.WAIT, "com.ex.corp", CommandType.OFF_MARKET);
        assertEquals("com.ex.play", services.getGooglePlayPendingPolicies().get(0).package_name);
        assertEquals(1, services.countRemainingInstalls());
        assertEquals(Arrays.asList("dorbeno.com.ex.broken", "dorbeno.com.ex.loader"), services.getLoaderPackages());
        assertEquals(1, services.countOffMarketCommands());
        assertEquals(1, services.countUninstallCommands());
        assertEquals(Arrays.asList("com.ex.corp"), services.getPackagesToDownload());
        assertTrue(services.needsAttention());
        assertFalse(services.allUpdatesDownloaded());
        // The provider answers 1 to hasMandatory under this policy.
        assertEquals(1, answer(f, "hasMandatory"));

        // once every app is in place the queue ends with DONE
        f.apply(policy(rule("com.ex.done", "add", true, "market")));
        // Built anew after the second policy so its queue is derived from the current state.
        services = new PolicyServices(f.app);
        assertEquals(InstallOp.DONE, services.getInstallCommands().get(0).op);
        assertFalse(services.hasPendingWork());
        assertEquals(0, answer(f, "hasThingsTodo"));
    }

    /**
     * Compares only op, package and type; the url is checked separately where it matters.
     */
    private static void assertCommand(InstallCommand command, InstallOp op, String pkg, CommandType type) {
        assertEquals(op, command.op);
        assertEquals(pkg, command.installPkg);
        assertEquals(type, command.type);
    }

    /** The sandbox's status query to the policy provider. */
    private static int answer(PolicyFixture f, String query) {
        // The query name is the last path segment; the answer is the first column of the first
        // row, and an empty or null cursor throws here.
        Cursor cursor = f.app.getContentResolver().query(Uri.parse("content://com.dorbeno.mgmt.policy/" + query), null, null, null, null);
        cursor.moveToFirst();
        return cursor.getInt(0);
    }
}
