/*
 * Holds the registration screen that waits for the MDM service and then opens AdminActivity. When
 * the service is not connected, updateButtonState disables the configure button, shows a spinner
 * and requests a bind. The MdmServiceConnected message then enables the button and launches
 * AdminActivity. If the service is already connected when the activity is created, AdminActivity
 * opens at once. The abort button skips straight to the next registration screen.
 */
package com.dorbeno.ui.frag;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import dorbeno.api.samsung.mdm.MdmServiceConnected;

import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.ui.AdminActivity;
import com.dorbeno.util.CsLogger;

public class AdminWrapperFragment extends LoggingFragment {
    private Button abortButton;
    private Button configButton;
    private MsgRouter messenger;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds2.adminWrapperFragment, container, false);
        this.configButton = (Button) view.findViewById(ViewIds.configureMdmButton);
        this.configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CsLogger.logVerbose("AdminWrapperFragment", "configure mdm button clicked");
                launchAdminActivity();
            }
        });
        this.abortButton = (Button) view.findViewById(ViewIds.abortMdmButton);
        this.abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CsLogger.logVerbose("AdminWrapperFragment", "abort mdm configuration button clicked");
                RegistrationManager.startNextScreen(getActivity());
            }
        });
        this.progressBar = (ProgressBar) view.findViewById(ViewIds.mdmProgressBar);
        // The router lives from onCreateView until onDestroy, which stops it.
        this.messenger = new MsgRouter(getActivity());
        this.messenger.register(MdmServiceConnected.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                // The button state is refreshed before launching, so the configure button is
                // enabled when the user returns from AdminActivity.
                updateButtonState();
                launchAdminActivity();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the router created in onCreateView so the connection listener cannot fire after
        // the fragment is gone.
        this.messenger.stopAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including after returning from AdminActivity, and requests a new
        // bind whenever the service is not connected.
        updateButtonState();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        CsLogger.logVerbose("AdminWrapperFragment", "starting admin activity from AdminWrapperFragment");

        // When the service is not yet connected, the launch waits for the MdmServiceConnected
        // listener instead.
        if (MdmProxy.getInstance().isMdmConnected()) {
            launchAdminActivity();
        }
    }

    final void updateButtonState() {
        if (MdmProxy.getInstance().isMdmConnected()) {
            this.configButton.setEnabled(true);
            this.progressBar.setVisibility(View.GONE);
        } else {
            this.configButton.setEnabled(false);
            this.progressBar.setVisibility(View.VISIBLE);
            // Only a bind request is made here; the enabled button and the launch follow later
            // from the MdmServiceConnected listener.
            MdmProxy.getInstance().bindMdmService();
        }
    }

    final void launchAdminActivity() {
        // Started for a result with request code 0, so the result comes back to this fragment.
        startActivityForResult(new Intent(getActivity(), AdminActivity.class), 0);
    }
}
