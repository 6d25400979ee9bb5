/*
 * Guides the user to the system setting that permits installs from outside the market, then hands
 * off to the install routing once that setting is on. The button opens Settings.
 * refreshInstallState runs on create and again on every resume, so coming back from Settings
 * re-reads the setting and moves the flow on.
 */
package com.dorbeno.mgmt;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.dorbeno.policy.CSAPolicyManager;

import com.dorbeno.mgmt.R;

/**
 * Activity that prompts user to enable "Allow install from non-market apps" and launches Workspace at the appropriate
 * install step.
 * 
 */
public class AllowSourcesActivity extends Activity {

    private Button sourcesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allow_sources_layout);

        sourcesButton = (Button) findViewById(R.id.sources_button);
        sourcesButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                Intent launchIntent;
                // API 10 and below open the application settings screen; newer releases open the
                // security settings screen instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    launchIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                } else {
                    launchIntent = new Intent("android.settings.SECURITY_SETTINGS");
                }
                startActivity(launchIntent);
            }
        });

        // Must run after sourcesButton is assigned, because the refresh enables or disables it.
        refreshInstallState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshInstallState();
    }

    private void refreshInstallState() {
        boolean nonMarketAppsAllowed = CSAPolicyManager.querySystemSetting(this, Settings.Secure.INSTALL_NON_MARKET_APPS);
        // The button is disabled once the setting is already on, since there is nothing left for
        // it to do.
        sourcesButton.setEnabled(nonMarketAppsAllowed == false);
        if (nonMarketAppsAllowed) {
            InstallerUtils.routeInstall(this);
        }
    }
}
