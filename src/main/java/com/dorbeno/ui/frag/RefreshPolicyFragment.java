/*
 * Keeps the user on a progress screen while the server connection is retried, and moves to the
 * next registration step once the policy is no longer expired. refreshPolicy asks for a reconnect,
 * advances when the policy has not expired, and sets the progress state from the connection. It
 * runs on every resume, on every policy message and on every connectivity-resumed message. The
 * progress timer runs from resume until pause or a disconnect.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dorbeno.api.net.ConnectivityResumed;
import dorbeno.api.ui.PolicyReceivedMessage;

import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.ui.widgets.AppsRefreshListener;
import com.dorbeno.ui.widgets.ProgressLayout;

/**
 * Communicates with server and downloads a fresh policy for the device.
 */
public class RefreshPolicyFragment extends LoggingFragment implements AppsRefreshListener {

  private ProgressLayout progressLayout;
  private MsgRouter messageBus;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(LayoutIds2.fragment_refresh_policy, container, false);
    // Created once per view; onResume registers on it and onPause stops it.
    messageBus = new MsgRouter(getActivity());

    progressLayout = (ProgressLayout) rootView.findViewById(ViewIds.progress_layout);
    progressLayout.setListener(this);
    progressLayout.setTitle(getResources().getString(StringIds2.refresh_policy_title));
    progressLayout.setMessage(getResources().getString(StringIds2.refresh_policy_message));
    // Initial state shown until the first refreshPolicy in onResume replaces it.
    progressLayout.setState(6);
    progressLayout.setOperation("refreshing policy");
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Started before the first refresh, which stops it again if there is no connection.
    progressLayout.startTimer();
    refreshPolicy();

    // when a policy arrives, check again whether to move on to the next registration step
    messageBus.register(PolicyReceivedMessage.class, new MsgListener(){
      @Override
      public void onMessage(Msg msg) {
        refreshPolicy();
      }
    });

    // A restored connection triggers another reconnect and a fresh check.
    messageBus.register(ConnectivityResumed.class, new MsgListener() {
      @Override
      public void onMessage(Msg msg) {
        refreshPolicy();
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    progressLayout.stopTimer();
    messageBus.stopAll();
  }

  final void refreshPolicy() {
    // A reconnect is requested on every call, whatever the policy state.
    DorbenoServerService.getInstance().reconnect();
    // A policy that has not expired moves on to the next screen; the connection check below still
    // runs afterwards.
    if (!PolicyClient.getInstance().isPolicyExpired()) {
      RegistrationManager.startNextScreen(getActivity());
    }
    // Disconnected: reports the error, sets state 2 and stops the timer. Connected: sets state 0.
    if (!DorbenoServerService.getInstance().isConnected()) {
      ErrorReporter.reportError(getActivity(), "RefreshPolicyFragment",
          "network error when waiting for policy from server", 1802);
      progressLayout.setState(2);
      progressLayout.stopTimer();
    } else {
      progressLayout.setState(0);
    }
  }

  @Override
  public final void refresh() {
    progressLayout.setState(3);
  }
}
