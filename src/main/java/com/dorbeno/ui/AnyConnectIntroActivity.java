/*
 * Shows an intro layout and reports a completion result over IPC. When a later intent reaches
 * onNewIntent with a data URI that has path segments, it sends a done message carrying the stored
 * configuration's version and a success flag; the intent that created the activity is only logged.
 */
package com.dorbeno.ui;

import android.content.Intent;
import android.os.Bundle;

import dorbeno.api.app.AnyConnectDone;

import com.dorbeno.api.JsonProvider;
import com.dorbeno.client.BackendCallbacks;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.util.CsLogger;

public class AnyConnectIntroActivity extends LoggingSherlockFragActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CsLogger.logVerbose("AnyConnectIntroActivity", "intent = " + getIntent() + "action = " + getIntent().getAction());
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.anyConnectIntroLayout);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CsLogger.logVerbose("AnyConnectIntroActivity", "onNewIntent intent = " + intent + "action = " + intent.getAction());
        if (intent.getData() != null && intent.getData().getPathSegments() != null && !intent.getData().getPathSegments().isEmpty()) {
            CsLogger.logVerbose("AnyConnectIntroActivity", "received " + intent.getData());
            AnyConnectDone msg = new AnyConnectDone();
            // The configuration is read from preferences as JSON at each callback, so the version
            // sent matches what is stored at that moment.
            BackendCallbacks.AnyConnectConfiguration config = (BackendCallbacks.AnyConnectConfiguration) JsonProvider.deserialize(Prefs.getPrefs().getString("anyconnect_configuration", ""), BackendCallbacks.AnyConnectConfiguration.class);
            msg.version = config.version;
            // Success needs a whole segment equal to succ: a path /result/succ gives true,
            // /result/success gives false.
            msg.success = intent.getData().getPathSegments().contains("succ");
            MsgHandler.send(this, msg);
            return;
        }
        CsLogger.logVerbose("AnyConnectIntroActivity", "no data");
    }
}
