package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.state.AppInfo;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.CsLogger;

import java.util.List;
import java.util.Vector;

/**
 * Lists apps that were skipped or failed to install. The fix button clears app records, reconnects
 * to the server and moves to the next screen.
 */
public class AlertFragment extends LoggingFragment {
	private Button fixButton;
	private View skippedContainer;
	private View unresolvedContainer;
	private TextView skippedText;
	private TextView unresolvedText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds2.alertFragment, container, false);
		this.fixButton = (Button) view.findViewById(ViewIds.fixButton);
		this.skippedContainer = view.findViewById(ViewIds.skippedContainer);
		this.unresolvedContainer = view.findViewById(ViewIds.unresolvedContainer);
		this.skippedText = (TextView) view.findViewById(ViewIds.skippedText);
		this.unresolvedText = (TextView) view.findViewById(ViewIds.unresolvedText);
		this.fixButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				CsLogger.logDebug("AlertFragment", "fix button clicked", new Object[0]);
				CSAAppManager.getInstance();
				// App records are cleared before the reconnect and the screen change.
				CSAAppManager.clearAll();
				DorbenoServerService.getInstance().reconnect();
				RegistrationManager.startNextScreen(getActivity());
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		CSAAppManager.getInstance();
		List<AppInfo> rollbackApps = CSAAppManager.getInfosByState(AppState.AppSkipped);
		// A null or empty list both count as no skipped apps.
		boolean hasRollback = rollbackApps != null && !rollbackApps.isEmpty();
		List<AppInfo> installFailApps = new Vector<>();
		CSAAppManager.getInstance();
		for (AppInfo appState : (List<AppInfo>) CSAAppManager.getAllInfos()) {
			// AppSkipped apps go only to the skipped group. Every other skipped-or-failed state
			// counts as unresolved, so no app is counted in both.
			if (appState.state.isSkippedOrFailed() && appState.state != AppState.AppSkipped) {
				installFailApps.add(appState);
			}
		}
		boolean hasInstallFail = !installFailApps.isEmpty();
		if (hasRollback) {
			// 0 is View.VISIBLE and 8 is View.GONE; each group shows only when it has at least one
			// app.
			this.skippedContainer.setVisibility(View.VISIBLE);
		} else {
			this.skippedContainer.setVisibility(View.GONE);
		}
		if (hasInstallFail) {
			this.unresolvedContainer.setVisibility(View.VISIBLE);
		} else {
			this.unresolvedContainer.setVisibility(View.GONE);
		}
	}
}
