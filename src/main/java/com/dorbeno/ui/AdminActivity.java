/*
 * Screen for granting or revoking device-admin rights for a fixed admin receiver component. The
 * remove extra read at launch decides whether a button press opens the system add-admin request or
 * calls removeActiveAdmin directly. The activity finishes itself when an AdminApproved message
 * arrives through MsgRouter, returning result 0 when that message reports admin enabled and
 * otherwise leaving the default result 1 set in onCreate. onDestroy stops the router's listeners.
 */
package com.dorbeno.ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dorbeno.api.admin.AdminApproved;

import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingSherlockActivity;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.util.CsLogger;

public class AdminActivity extends LoggingSherlockActivity {
    protected ComponentName adminComponent;
    Button activateButton;
    DevicePolicyManager devicePolicyManager;
    private MsgRouter ipcClient;
    boolean removeRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.adminLayout);
        // Default result for any exit other than an enabled AdminApproved message;
        // finishWithResult overwrites it with 0.
        setResult(1);
        this.adminComponent = new ComponentName("com.dorbeno.mdm.samsung", "com.dorbeno.mdm.DorbenoDeviceAdminReceiver");
        this.devicePolicyManager = (DevicePolicyManager) getSystemService("device_policy");
        // Fixed for the life of the activity; it picks the click action and the label set when the
        // message arrives.
        this.removeRequested = getIntent().getBooleanExtra("remove", false);
        this.ipcClient = new MsgRouter(this);
        this.ipcClient.register(AdminApproved.class, new MsgListener() {
            @Override
            public final void onMessage(Msg _msg) {
                final AdminApproved msg = (AdminApproved) _msg;
                CsLogger.logVerbose("AdminActivity", "admin enabled = " + msg.enabled);
                // Button and finish work is posted with runOnUiThread so it happens on the UI
                // thread whatever thread delivers the message.
                AdminActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        CsLogger.logVerbose("AdminActivity", "msg enabled = " + msg.enabled);
                        if (AdminActivity.this.removeRequested) {
                            AdminActivity.this.activateButton.setText(AdminActivity.this.getString(StringIds2.revokeAdmin));
                        } else {
                            AdminActivity.this.activateButton.setText(AdminActivity.this.getString(StringIds2.activateAdmin));
                        }
                        AdminActivity.this.finishWithResult(msg.enabled);
                    }
                });
            }
        });
        this.activateButton = (Button) findViewById(ViewIds.activateButtonId);
        // Initial label follows the current admin status, not the remove extra; a click still acts
        // on the extra.
        this.activateButton.setText(!this.devicePolicyManager.isAdminActive(this.adminComponent) ? getString(StringIds2.activateAdmin) : getString(StringIds2.revokeAdmin));
        this.activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!AdminActivity.this.removeRequested) {
                    CsLogger.logVerbose("AdminActivity", "requesting admin");
                    // Standard device-admin request intent: the system shows the explanation
                    // string and asks the user to activate adminComponent.
                    Intent requestIntent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                    requestIntent.putExtra("android.app.extra.DEVICE_ADMIN", AdminActivity.this.adminComponent);
                    requestIntent.putExtra("android.app.extra.ADD_EXPLANATION", AdminActivity.this.getString(StringIds2.adminExplanation));
                    AdminActivity.this.startActivityForResult(requestIntent, 0);
                    return;
                }
                CsLogger.logVerbose("AdminActivity", "revoking admin");
                AdminActivity.this.devicePolicyManager.removeActiveAdmin(AdminActivity.this.adminComponent);
            }
        });
    }

    protected final void finishWithResult(boolean enabled) {
        // Leaves result 1 in place when enabled is false, so a caller checking for 0, as
        // AdminWrapperActivity does, sees failure.
        if (enabled) {
            setResult(0);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.ipcClient != null) {
            this.ipcClient.stopAll();
        }
    }
}
