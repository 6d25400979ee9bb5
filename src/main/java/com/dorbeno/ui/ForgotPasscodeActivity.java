/*
 * Drives a forgotten-passcode flow through two IPC messages. A pin message stores the pin and
 * swaps in a PasswordFragment preloaded with it; a PasscodeSaved message clears the
 * forgot_passcode preference, fires the PendingIntent passed in the intentExtra extra, and
 * finishes. The router's listeners are stopped in onDestroy.
 */
package com.dorbeno.ui;

import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import dorbeno.api.ui.ForgotPasscodePinEntered;
import dorbeno.api.ui.PasscodeSaved;

import com.dorbeno.api.Msg;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.ui.frag.PasswordFragment;
import com.dorbeno.util.CsLogger;

public class ForgotPasscodeActivity extends PolicyAwareActivity {
    private MsgRouter ipcClient;
    /**
     * Set from the latest ForgotPasscodePinEntered message and read by showPasscodeFragment, so it
     * must be assigned before that call.
     */
    String pin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.forgotPasscodeLayout);
        this.ipcClient = new MsgRouter(this, null);
        this.ipcClient.register(ForgotPasscodePinEntered.class, new MsgListener() {
            @Override
            public final void onMessage(Msg _msg) {
                ForgotPasscodePinEntered msg = (ForgotPasscodePinEntered) _msg;
                ForgotPasscodeActivity.this.pin = msg.pin;
                ForgotPasscodeActivity.this.showPasscodeFragment();
            }
        });
        this.ipcClient.register(PasscodeSaved.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                // The flag is cleared before the pending intent is sent, whatever the outcome of
                // the send.
                Prefs.getPrefs().putBoolean("forgot_passcode", false);
                Bundle extras = ForgotPasscodeActivity.this.getIntent().getExtras();
                PendingIntent intentExtra = (PendingIntent) extras.getParcelable("intentExtra");
                // A missing or cancelled pending intent is only logged; the activity still
                // finishes below.
                if (intentExtra != null) {
                    try {
                        CsLogger.logVerbose("ForgotPassCodeActivity", "sending intent");
                        intentExtra.send();
                    } catch (PendingIntent.CanceledException e) {
                        CsLogger.logVerbose("ForgotPassCodeActivity", "error sending intent " + intentExtra);
                        e.printStackTrace();
                    }
                } else {
                    CsLogger.logVerbose("ForgotPassCodeActivity", "error, null pending intent " + ForgotPasscodeActivity.this.getIntent().getExtras());
                }
                ForgotPasscodeActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops delivery to both registered listeners once the activity is gone.
        this.ipcClient.stopAll();
    }

    public final void showPasscodeFragment() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // The two layout ids are used as enter and exit animation resources.
        trans.setCustomAnimations(LayoutIds.layoutId1, LayoutIds.layoutId2);
        PasswordFragment passcodeFragment = new PasswordFragment();
        passcodeFragment.pincode = this.pin;
        // The saved passcode fires intentExtra here, so the fragment only closes.
        passcodeFragment.setCloseOnSave();
        // replace removes whatever fragment is in passcodeContainer, so a second pin message swaps
        // in a fresh fragment holding the new pin.
        trans.replace(ViewIds.passcodeContainer, passcodeFragment, "PasscodeFragment");
        trans.commit();
    }
}
