/*
 * Asks the user to log out of the sandbox before an update: logout sends SandboxLogout and moves
 * to the next registration screen, and cancel closes the activity.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import dorbeno.api.sandbox.SandboxLogout;

import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.ViewIds;

public class LogoutForUpdateFragment extends LoggingFragment
{
    private Button logoutButton;
    private Button cancelButton;

    public LogoutForUpdateFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(LayoutIds2.H, container, false);
        logoutButton = (Button)v.findViewById(ViewIds.bJ);
        cancelButton = (Button)v.findViewById(ViewIds.bK);
        logoutButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View v)
            {
                // The message is sent, then the UI thread pauses a fixed 50 ms; an interrupt is
                // swallowed and the next screen starts either way.
                MsgHandler.send(getActivity(), new SandboxLogout());
                try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
                RegistrationManager.startNextScreen(getActivity());
            }
        });
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View v)
            {
                // Cancel sends nothing and only closes the activity.
                getActivity().finish();
            }
        });
        return v;
    }
}
