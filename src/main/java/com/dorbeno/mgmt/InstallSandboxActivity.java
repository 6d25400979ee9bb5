/*
 * Screen that lets the user start installing the downloaded sandbox APK and notices when that
 * install has happened. The install button is enabled only while installs from non-market sources
 * are allowed, and this is re-checked on each resume. Clicking it opens the install wrapper
 * activity with a file URI pointing at the APK. Completion is detected by a package broadcast
 * receiver that is registered on create and unregistered on destroy; it closes the wrapper and
 * registers with the sandbox.
 */
package com.dorbeno.mgmt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import dorbeno.api.ui.CloseInstallActivityWrapper;

import com.dorbeno.install.InstallActivityWrapper;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.policy.CSAPolicyManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.InstallBroadcastReceiver;

import com.dorbeno.mgmt.R;

/**
 * Lets the user install the downloaded sandbox package.
 **/
public class InstallSandboxActivity extends Activity {

    private Button installButton;

    /**
     * Kept so that onDestroy can unregister the receiver registered in onCreate.
     */
    private BroadcastReceiver installReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_sandbox_layout);
        installReceiver = new InstallBroadcastReceiver() {

            @Override
            protected final void onPackageChanged(final String pkgName, final boolean install, final boolean installReplace) {
                CsLogger.logVerbose("install.sandbox", "onInstallRemove: pkgName=" + pkgName + " install=" + install + " installReplace="
                            + installReplace);
                // Only installs of com.dorbeno.sandbox continue the flow; removals and other
                // packages are only logged.
                if (install) {
                    if (pkgName.equals("com.dorbeno.sandbox")) {
                        // Closes the installer wrapper by message before registering, because the
                        // install has already finished by this point.
                        MsgHandler.send(InstallSandboxActivity.this, new CloseInstallActivityWrapper());
                        InstallerUtils.registerWithSandbox(InstallSandboxActivity.this);
                    }
                }
            }
        }.register(this);

        installButton = (Button) findViewById(R.id.install_button);
        installButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                installClick(view);
            }
        });

        refreshInstallButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshInstallButton();
    }

    private void refreshInstallButton() {
        boolean nonMarketAppsAllowed = CSAPolicyManager.querySystemSetting(this, Settings.Secure.INSTALL_NON_MARKET_APPS);
        // Works the opposite way to AllowSourcesActivity, which disables its button under the same
        // setting: here installing is possible only once the setting is on.
        installButton.setEnabled(nonMarketAppsAllowed);
    }

    public void installClick(final View view) {
        // Under this app's data dir, where the download service stores it, e.g. data dir
        // /data/data/com.example gives /data/data/com.example/downloads/dl-com.dorbeno.sandbox.apk.
        final String internalDir = getApplicationInfo().dataDir + "/downloads/dl-com.dorbeno.sandbox.apk";
        promptInstall(this, internalDir);

    }

    /**
     * Prompt installer activity for a local APK.
     */
    public void promptInstall(Context context, String downloadsDir) {
        Intent promptInstall = new Intent(context, InstallActivityWrapper.class);
        final Uri fromFile = Uri.parse("file://" + downloadsDir);
        promptInstall.putExtra("uri", fromFile);
        promptInstall.putExtra("pkgname", "com.dorbeno.sandbox");
        promptInstall.putExtra("title", "BLA");
        // If the wrapper is already in the task, the activities above it are cleared instead of
        // another copy being stacked on top.
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 444 is the value onActivityResult matches to recognise this result.
        startActivityForResult(promptInstall, 444);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        CsLogger.logDebug("install.sandbox", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 444) {
            CsLogger.logVerbose("install.sandbox", "installation done " + data);
            // Only cancellation is logged here; a successful install is handled by the package
            // receiver instead.
            switch (resultCode) {
                case RESULT_CANCELED: {
                    CsLogger.logVerbose("install.sandbox", "canceled" + data);
                    break;
                }
            }
        }
    }
}
