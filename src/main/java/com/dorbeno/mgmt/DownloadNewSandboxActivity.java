/*
 * Shows a waiting screen while the sandbox package downloads, and starts the server service on
 * create. A message listener, registered on each resume and stopped on pause, waits for the
 * download-completed message for com.dorbeno.sandbox. When it arrives, the activity disconnects
 * the server service and continues the install routing.
 */
package com.dorbeno.mgmt;

import android.app.Activity;
import android.os.Bundle;

import dorbeno.api.downloads.DownloadCompletedMsg;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.net.DorbenoServerService;

import com.dorbeno.mgmt.R;

/**
 * Waits for the sandbox package download to complete and then continues the install flow.
 **/
public class DownloadNewSandboxActivity extends Activity {

    private MsgRouter ipcClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_sandbox_layout);
        DorbenoServerService.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh router on each resume pairs with stopAll in onPause, so the listener is active
        // only while this screen is in front.
        ipcClient = new MsgRouter(this);
        ipcClient.register(DownloadCompletedMsg.class, new MsgListener() {

            @Override
            public final void onMessage(final Msg msg) {
                final DownloadCompletedMsg downloadMsg = (DownloadCompletedMsg) msg;
                // Completed downloads of any other package are ignored.
                if ("com.dorbeno.sandbox".equals(downloadMsg.package_name)) {
                    DorbenoServerService.getInstance().disconnect();
                    InstallerUtils.routeInstall(DownloadNewSandboxActivity.this);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ipcClient != null) {
            ipcClient.stopAll();
        }
    }

}
