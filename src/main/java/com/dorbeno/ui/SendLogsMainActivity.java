package com.dorbeno.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.LoggingActivity;

/**
 * "Send logs" from the app grid's menu: asks the server service to upload the logs, then
 * finishes. The component is enabled only while the policy's error reporting level lets logs be
 * sent (level 2 and up, the level sendCrashLog needs).
 */
public class SendLogsMainActivity extends LoggingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CsLogger.logVerbose("SendLogsMainActivity", "requesting log upload");
        Intent cmd = new Intent("dorbeno.action.CMD");
        cmd.putExtra("cmd", "send_crash_log");
        sendBroadcast(cmd, "dorbeno.permission.SANDBOX");
        Toast.makeText(this, "Sending logs", Toast.LENGTH_SHORT).show();
        finish();
    }

    public static boolean isComponentEnabled(Context context) {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context,
                SendLogsMainActivity.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static void updateComponentState(Context context) {
        boolean enabled = PolicyClient.getInstance().getProperties().error_reporting_level >= 2;
        CsLogger.logVerbose("SendLogsMainActivity", "send logs enabled = " + enabled);
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SendLogsMainActivity.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
