/*
 * Shows a fatal-error screen whose one button clears app state, reconnects to the server and
 * restarts the registration flow.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.state.CSAAppManager;

public class HasFatalErrorsFragment extends LoggingFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(LayoutIds2.u, container, false);

		Button resetButton = (Button) v.findViewById(ViewIds.bT);
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v2)
			{
				// The order matters: state is cleared first, then the connection is restarted, and
				// only then is the next screen chosen from that cleared state.
				CSAAppManager.getInstance().clearAll();
				DorbenoServerService.getInstance().reconnect();
				RegistrationManager.startNextScreen(HasFatalErrorsFragment.this.getActivity());
			}
		});

		return v;
	}

}
