/*
 * Offers confirm or cancel for uninstalling. Confirm sets the uninstall flag and sends a
 * SandboxUninstall with isUninstall true. It then disconnects the server service if connected,
 * sends a sandbox logout when a key exists, and opens UninstallIActivity before closing the
 * current activity. Cancel clears the flag, sends isUninstall false and closes the activity. The
 * summary shows the managed-package count.
 */
package com.dorbeno.ui.frag;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dorbeno.api.app.SandboxUninstall;
import dorbeno.api.sandbox.SandboxLogout;

import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.ui.UninstallIActivity;
import com.dorbeno.util.CsUtils;

public class UninstallIntroFragment extends LoggingFragment {

	private Button confirmButton;
	private Button cancelButton;
	private TextView summaryText;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View layout = inflater.inflate(LayoutIds2.uninstallIntroFragment, container, false);

		confirmButton = (Button) layout.findViewById(ViewIds.confirmUninstallButton);
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(final View v) {

				// The flag and the message carry the same value on each path: true here, false on
				// cancel.
				CsUtils.setUninstallFlag(getActivity(), true);
				SandboxUninstall su = new SandboxUninstall();
				su.isUninstall = true;
				MsgHandler.send(getActivity(), su);
				// The disconnect is skipped when the service reports no connection.
				if (DorbenoServerService.isConnected()) {
					DorbenoServerService.getInstance().disconnect();
				}
				// The logout message is sent only when the sandbox client holds a key.
				if (SandboxServiceClient.hasKey(getActivity())) {
					MsgHandler.send(getActivity(), new SandboxLogout());
				}
				getActivity().startActivity(new Intent(getActivity(), UninstallIActivity.class));
				getActivity().finish();
			}

		});

		cancelButton = (Button) layout.findViewById(ViewIds.cancelUninstallButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(final View v) {
				CsUtils.setUninstallFlag(getActivity(), false);
				SandboxUninstall su2 = new SandboxUninstall();
				su2.isUninstall = false;
				MsgHandler.send(getActivity(), su2);
				RegistrationManager.setAppContext(getActivity());
				getActivity().finish();
			}

		});

		summaryText = (TextView) layout.findViewById(ViewIds.uninstallSummaryText);
		// Any exception, from the policy lookup or from String.format, hides the summary instead
		// of failing view creation.
		try {
			summaryText.setText(String.format(getString(StringIds2.uninstallSummaryFormat),
					new PolicyServices(getActivity().getApplicationContext()).getManagedPackages().size()));
		} catch (Exception e) {
			summaryText.setVisibility(View.GONE);
		}
		return layout;
	}
}
