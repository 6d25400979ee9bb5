package com.dorbeno.sandbox;

import android.content.Context;

import com.dorbeno.api.Msg;
import com.dorbeno.api.sandbox.SpaceAdminUnlocked;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;

import dorbeno.api.sandbox.SandboxAdminLock;
import dorbeno.api.sandbox.SandboxLogout;
import dorbeno.api.sandbox.SandboxRefocusAfterCrash;
import dorbeno.api.sandbox.SandboxSavePasscode;
import dorbeno.api.sandbox.WipeSandbox;
import dorbeno.api.selftest.SelfTestLogMsg;

/**
 * Stand-in for the sandbox app's message receivers (com.dorbeno.sandbox), which are not in this
 * tree: the dorbeno.msg messages the management app sends the sandbox change its state. Admin lock
 * and unlock set the lock, logout clears the key, a wipe clears everything, a saved passcode is
 * kept with its date, a refocus after a crash gives the sandbox the front, self-test log lines make
 * up the self-test result.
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
