/*
 * Screen with two workspace actions. The wipe button acts only when the confirm checkbox is
 * ticked. It then clears the workspace-wiped flag, turns provisioning on in Prefs, kills the
 * sandbox service and starts DelegateActivity2. The host activity finishes either way. The
 * uninstall button opens UninstallIntroActivity and leaves this screen open.
 */
package com.dorbeno.ui.frag;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.ui.DelegateActivity2;
import com.dorbeno.ui.UninstallIntroActivity;
import com.dorbeno.util.CsLogger;

public class WorkspaceWipeFragment extends LoggingFragment {
	
	/**
	 * Set in onCreateView and read later by the wipe click handler.
	 */
	CheckBox wipeConfirmBox;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(LayoutIds2.workspace_wipe, container, false);
		
		wipeConfirmBox = (CheckBox) contentView.findViewById(ViewIds.wipe_confirm_checkbox);
		
		Button wipeworkspace = (Button) contentView.findViewById(ViewIds.wipe_workspace_button);
		wipeworkspace.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CsLogger.logDebug("WorkspaceWipeFragment", "onclick " + wipeConfirmBox.isChecked());
				
				if (wipeConfirmBox.isChecked()) {
					Prefs.clearWorkspaceWiped();
					Prefs.setProvisioning(true);
					
					// kill the sandbox service
					SandboxServiceClient sc = new SandboxServiceClient(getActivity());
					// Blocks the UI thread for 500 ms before killService is called.
					try { Thread.sleep(500); } catch (InterruptedException ie) {}
					sc.killService();
					
					Intent i = new Intent(getActivity(),DelegateActivity2.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// DelegateActivity2 is started before finish() below, so the app moves
					// straight on to it.
					getActivity().startActivity(i);
				}
				
				// Runs whether or not the box is checked, so an unconfirmed tap just closes the
				// screen.
				getActivity().finish();
			}
		});
		
		Button uninstall = (Button) contentView.findViewById(ViewIds.uninstall_button);
		uninstall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CsLogger.logVerbose("WorkspaceWipeFragment", "starting uninstall intro");
				Intent uiIntent = new Intent(getActivity(), UninstallIntroActivity.class);
				startActivity(uiIntent);
			}
		});
		
		
		return contentView;
	}
}
