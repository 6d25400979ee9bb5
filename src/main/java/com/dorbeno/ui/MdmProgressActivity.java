/*
 * Starts the MDM installer service behind a progress screen, but only when the plugin's MDM
 * version is valid and device admin is active. If either check fails, it skips straight to the
 * next registration screen without ever setting a layout.
 */
package com.dorbeno.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mdm.MdmInstallerService;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.mgmt.LayoutIds;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.plugin.PluginManager;
import com.dorbeno.util.CsLogger;

public class MdmProgressActivity extends LoggingSherlockFragActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PluginManager.isMdmVersionValid()) {
			MdmProxy.getInstance();
			if (MdmProxy.isDeviceAdminActive(getApplicationContext())) {
				// The progress layout is set only on this path, so both skip branches leave
				// without inflating any view.
				setContentView(LayoutIds.activity_mdm_progress);
				CsLogger.logVerbose("MdmProgressActivity", "starting mdm installer service");
				startService(new Intent(this, MdmInstallerService.class));
			} else {
				CsLogger.logVerbose("MdmProgressActivity",
						"mdm isn't enabled, moving to next activity");
				RegistrationManager.startNextScreen(this);
			}
		} else {
			CsLogger.logVerbose("MdmProgressActivity", "mdm isn't enabled, moving to next activity");
			RegistrationManager.startNextScreen(this);
		}
	}
}
