/*
 * Holds the end-of-provisioning screen until BootUtils reports no pending system packages, and
 * only then enables continue. refreshState disables the button and shows progress while the list
 * is non-empty. It starts a thread that sends a boot-complete to each package and then posts
 * UnstopFinished. The listener registered in onResume calls refreshState again, so the check
 * repeats until the list comes back empty. Continue stores the shown flag and moves to the next
 * registration screen.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import dorbeno.api.pkg.UnstopFinished;

import com.dorbeno.api.Msg;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.util.BootUtils;

import java.util.List;

public class ProvisionEndFragment extends LoggingFragment {

  private ProgressBar progressBar;
  private TextView statusText;
  private Button continueButton;
  private MsgRouter messageBus;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(LayoutIds2.fragment_provision_end, null);

    continueButton = (Button) view.findViewById(ViewIds.continue_button);
    continueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clickedView) {
        // The flag is written before the next screen starts.
        Prefs.getPrefs().putBoolean("provisioning_end_screen_shown", true);
        RegistrationManager.startNextScreen(getActivity());
      }
    });
    progressBar = (ProgressBar) view.findViewById(ViewIds.provision_progress);
    statusText = (TextView) view.findViewById(ViewIds.provision_status_text);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshState();
    // A new router is created on every resume; onPause stops it.
    messageBus = new MsgRouter(getActivity());
    messageBus.register(UnstopFinished.class, new MsgListener(){
      @Override
      public void onMessage(Msg msg) {
        refreshState();
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Guards against a pause before any router has been created.
    if (messageBus != null) {
      messageBus.stopAll();
    }
  }

  final void refreshState() {
    // Captured as final so the worker thread notifies exactly the packages found by this check.
    final List<String> list = BootUtils.getSystemPackages(getActivity());
    if (list.isEmpty()) {
      continueButton.setEnabled(true);
      progressBar.setVisibility(View.GONE);
      statusText.setText(StringIds2.provision_end_ready);
    } else {
      continueButton.setEnabled(false);
      progressBar.setVisibility(View.VISIBLE);
      statusText.setText(StringIds2.provision_end_in_progress);
      // notify the pending packages from a background thread
      final FragmentActivity activity = getActivity();
      new Thread() {
        @Override
        public void run() {
          for (String pkg: list) {
            BootUtils.sendBootComplete(activity, pkg, true, true);
          }

          // the fragment may have been detached meanwhile
          FragmentActivity act = getActivity();
          if (act != null) {
            MsgHandler.send(act, new UnstopFinished());
          }
        };
      }.start();
    }
  }
}
