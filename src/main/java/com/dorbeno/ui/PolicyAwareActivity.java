/*
 * Base activity that, while resumed, listens on a message router for policy-received messages. For
 * final policies only, it runs setWithPolicy on the UI thread. The default setWithPolicy shows a
 * toast and calls onComplete on each attached fragment that implements ActionCallback, and a
 * subclass can override it and call super.
 */
package com.dorbeno.ui;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import dorbeno.api.ui.PolicyReceivedMessage;

import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.util.CsLogger;

public abstract class PolicyAwareActivity extends LoggingSherlockFragActivity {

    private MsgRouter messageBus;

    @Override
    public void onResume() {
        super.onResume();
        // A new router is created on each resume and stopped in onPause, so policy messages are
        // handled only between those two calls.
        messageBus = new MsgRouter(this);
        messageBus.register(PolicyReceivedMessage.class, new MsgListener() {
            @Override
            public void onMessage(Msg message) {
                if (((PolicyReceivedMessage) message).isFianlPolicy) {
                    // Posting through runOnUiThread keeps the toast and fragment work on the main
                    // thread, whichever thread delivers the message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setWithPolicy();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (messageBus != null) {
            messageBus.stopAll();
        }
    }

    protected void setWithPolicy() {

        CsLogger.logDebug("PolicyAwareActivity", "setWithPolicy " + getClass().getName());

        Toast toast = Toast.makeText(this, "Policy has changed", Toast.LENGTH_SHORT);
        toast.show();

        //trigger onComplete on all children fragments
        for (Fragment frag: getSupportFragmentManager().getFragments()) {
            // Only fragments implementing ActionCallback are notified; any other fragments in the
            // manager's list are skipped.
            if (frag instanceof ActionCallback) {
                ((ActionCallback) frag).onComplete();
            }

        }


    }
}
