package com.dorbeno.sandbox;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.dorbeno.api.Msg;
import com.dorbeno.api.sandbox.SpaceAdminUnlocked;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.util.ProviderPrefs;

import dorbeno.api.loader.ApkCopied;
import dorbeno.api.loader.CopyApk;
import dorbeno.api.loader.CsonlyActivated;
import dorbeno.api.loader.DeleteApk;
import dorbeno.api.loader.ToggleCsonly;
import dorbeno.api.sandbox.SandboxAdminLock;
import dorbeno.api.sandbox.SandboxLogout;
import dorbeno.api.sandbox.SandboxRefocusAfterCrash;
import dorbeno.api.sandbox.SandboxSavePasscode;
import dorbeno.api.sandbox.WipeSandbox;
import dorbeno.api.selftest.SelfTestLogMsg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the sandbox app's message receivers (com.dorbeno.sandbox), which are not in this
 * tree: the dorbeno.msg messages the management app sends the sandbox change its state. Admin lock
 * and unlock set the lock, logout clears the key, a wipe clears everything and marks the workspace
 * wiped in the shared prefs (is_workspace_wiped), a saved passcode is kept with its date, a refocus
 * after a crash gives the sandbox the front, self-test log lines make up the self-test result.
 * CopyApk copies an app's apk into its app_csapks folder as <package>-<versionCode>.apk (ApkCopied
 * answers), DeleteApk deletes one, and ToggleCsonly on writes its app_pub/csonly marker
 * (CsonlyActivated answers).
 */
public class SandboxMessages {

    final MsgRouter router;

    public SandboxMessages(final Context context) {
        router = new MsgRouter(context);
        router.register(SandboxAdminLock.class, new MsgListener() {
            public void onMessage(Msg msg) {
                SandboxProvider.state(context).edit().putString("lock", "locked").commit();
            }
        });
        router.register(SpaceAdminUnlocked.class, new MsgListener() {
            public void onMessage(Msg msg) {
                SandboxProvider.state(context).edit().putString("lock", "unlocked").commit();
            }
        });
        router.register(SandboxLogout.class, new MsgListener() {
            public void onMessage(Msg msg) {
                SandboxProvider.setKey(context, "");
            }
        });
        router.register(WipeSandbox.class, new MsgListener() {
            public void onMessage(Msg msg) {
                SandboxProvider.state(context).edit().clear().commit();
                new ProviderPrefs(context).putBoolean("is_workspace_wiped", true);
            }
        });
        router.register(CopyApk.class, new MsgListener() {
            public void onMessage(Msg msg) {
                CopyApk copy = (CopyApk) msg;
                PackageInfo apk = context.getPackageManager().getPackageArchiveInfo(copy.path, 0);
                File dest = new File(SandboxProvider.dir(context, "csapks"), copy.packageName + "-" + apk.versionCode + ".apk");
                try {
                    Files.copy(new File(copy.path).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    return;
                }
                ApkCopied copied = new ApkCopied();
                copied.pacakgeName = copy.packageName;
                MsgHandler.send(context, copied);
            }
        });
        router.register(DeleteApk.class, new MsgListener() {
            public void onMessage(Msg msg) {
                new File(((DeleteApk) msg).path).delete();
            }
        });
        router.register(ToggleCsonly.class, new MsgListener() {
            public void onMessage(Msg msg) {
                if (!((ToggleCsonly) msg).csonlyOn) {
                    return;
                }
                try {
                    new File(SandboxProvider.dir(context, "pub"), "csonly").createNewFile();
                } catch (IOException e) {
                    return;
                }
                CsonlyActivated done = new CsonlyActivated();
                done.packageName = "com.dorbeno.sandbox";
                MsgHandler.send(context, done);
            }
        });
        router.register(SandboxSavePasscode.class, new MsgListener() {
            public void onMessage(Msg msg) {
                SandboxSavePasscode saved = (SandboxSavePasscode) msg;
                SandboxProvider.state(context).edit().putString("passcode", saved.enc_pass)
                        .putLong("passcode_expiration", saved.passcode_expiration == null ? -1 : saved.passcode_expiration.getTime())
                        .commit();
            }
        });
        router.register(SandboxRefocusAfterCrash.class, new MsgListener() {
            public void onMessage(Msg msg) {
                SandboxProvider.state(context).edit().putString("focus", "com.dorbeno.sandbox").commit();
            }
        });
        router.register(SelfTestLogMsg.class, new MsgListener() {
            public void onMessage(Msg msg) {
                String lines = SandboxProvider.state(context).getString("selftest", "");
                SandboxProvider.state(context).edit().putString("selftest", lines + ((SelfTestLogMsg) msg).msg + "\n").commit();
            }
        });
    }
}
