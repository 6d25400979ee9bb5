/*
 * Shows the policy main menu of three rows (apps, details, requirements), hands row taps to the
 * hosting activity, and lets the user retry the server connection under a 30-second timeout.
 * onCreateView builds the views and the row adapter. onResume registers listeners for download
 * progress and policy receipt and takes the activity as the page listener; onPause undoes all of
 * this and cancels the timeout. The retry click path and the message listeners share the progress
 * bar, retry button, error text and timer. selectedItem and largeScreen decide which row is
 * highlighted.
 */
package com.dorbeno.ui.frag;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dorbeno.api.ui.PolicyReceivedMessage;
import dorbeno.api.ui.QueryAppsProgressMsg;

import com.dorbeno.api.Msg;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.ColorRes;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.net.NetworkReceiver;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyRequirements;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.util.CsLogger;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class PolicyMainFragment extends LoggingFragment implements View.OnClickListener {
  /**
   * Set in onResume and cleared in onPause, so row taps reach the activity only while the fragment
   * is resumed.
   */
  PageChangeListener listener;
  ListView listView;
  TextView errorText;
  TextView dateText;
  ProgressBar progressBar;
  Button retryButton;
  /**
   * When true, rows get a selected or unselected background and the root gets the menu background
   * on each resume; getView reads it on every render, so it must be set before rows are drawn.
   */
  boolean largeScreen = false;

  /**
   * Holds one reconnect timeout at a time: onClick cancels the previous timer before creating a
   * new one, and pause or a final policy cancels it.
   */
  private Timer timer;
  private View rootView;
  private MsgRouter messageBus;

  private boolean resumed = false;

  /**
   * Position of the last tapped row; it starts at 0, so on large screens the first row is
   * highlighted before any tap.
   */
  public int selectedItem = 0;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // initialize policy client; if no policy is loaded, finish the activity
    PolicyClient.init(getActivity().getApplicationContext());
    if (!PolicyClient.getInstance().isPolicyLoaded()) {
      CsLogger.logVerbose("PolicyMainFragment", "Policy not loaded, aborting");
      getActivity().finish();
    }

    // One router for the life of this view; onPause stops it and onResume registers both listeners
    // on it again.
    messageBus = new MsgRouter(getActivity());

    View view = inflater.inflate(LayoutIds2.fragment_policy_main, null, false);

    // find view elements
    CsLogger.logVerbose("PolicyMainFragment", "bind views, large screen = " + largeScreen);
    listView = (ListView) view.findViewById(ViewIds.policy_menu_list);
    errorText = (TextView) view.findViewById(ViewIds.error_text);
    retryButton = (Button) view.findViewById(ViewIds.retry_button);
    retryButton.setOnClickListener(this);
    dateText = (TextView) view.findViewById(ViewIds.last_update_text);

    // display previous client update date
    SimpleDateFormat format = new SimpleDateFormat(getString(StringIds2.last_update_date_format));
    // The same pattern and preference value are formatted again when a final policy arrives, so
    // the date stays current without rebuilding the view.
    dateText.setText(format.format(Prefs.getLastUpdate()));
    progressBar = (ProgressBar) view.findViewById(ViewIds.progress_bar);

    rootView = view;

    // init view elements which depend on policy
    CsLogger.logVerbose("PolicyMainFragment", "init");

    // Both objects are captured by the adapter and queried each time row 0 or row 2 is rendered,
    // so the indicators reflect their answers at each redraw.
    final PolicyServices policyService = new PolicyServices(getActivity().getApplicationContext());
    final PolicyRequirements requirements = PolicyServices.getDeviceRequirements();

    // Array order fixes the positions that getView and the click listener test: 0 is apps, 1 is
    // details, 2 is requirements.
    final String[] menuItems = new String[] {
        getString(StringIds2.policy_menu_apps), getString(StringIds2.policy_menu_details),
        getString(StringIds2.policy_menu_requirements) };

    CsLogger.logVerbose("PolicyMainFragment", "run on ui thread");
    CsLogger.logVerbose("PolicyMainFragment", "setting list adatper with "
        + Arrays.toString(menuItems));

    listView.setAdapter(new BaseAdapter() {

      @Override
      public final int getCount() {
        CsLogger.logVerbose("PolicyMainFragment", "length = " + menuItems.length);
        return menuItems.length;
      }

      @Override
      public final Object getItem(int position) {
        // Rows are identified only by position (getItemId returns it); nothing reads item objects.
        return null;
      }

      @Override
      public final long getItemId(int position) {
        return position;
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when there is no recycled view; because rows are reused, the background is
        // set in both branches below.
        if (view == null) {
          view = ((LayoutInflater) parent.getContext().getSystemService(
              Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds2.policy_menu_item, null);
        }
        CsLogger.logVerbose("PolicyMainFragment", "creating view " + position);
        TextView main = (TextView) view.findViewById(ViewIds.menu_item_title);
        main.setText(menuItems[position]);

        if (largeScreen) {
          if (position == selectedItem) {
            view.setBackgroundColor(getResources().getColor(ColorRes.menu_item_selected));
          } else {
            view.setBackgroundColor(getResources().getColor(ColorRes.menu_background));
          }
        }

        // Row 0 shows its indicator while the policy service reports pending work; row 2 shows its
        // indicator while the requirements are not valid.
        if (position == 0) {
          // apps item, if apps to install then display the indicator, else don't
          boolean appsShouldBeInstalled = policyService.hasThingsToDo();
          CsLogger.logVerbose("PolicyMainFragment", "has things to do = " + appsShouldBeInstalled);
          view.findViewById(ViewIds.menu_item_indicator).setVisibility(
              (appsShouldBeInstalled) ? View.VISIBLE : View.GONE);
        } else if (position == 2) {
          // req item, if req aren't met then display the indicator, else don't
          boolean errors = !requirements.isValid();
          CsLogger.logVerbose("PolicyMainFragment", "req is valid = " + !errors);
          view.findViewById(ViewIds.menu_item_indicator).setVisibility((errors) ? View.VISIBLE : View.GONE);
        }

        return view;
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public final void onItemClick(AdapterView parentView, View itemView, int position, long id) {
          // Positions 0 to 2 go to the listener when one is attached; any other position is only
          // logged.
          switch (position) {
          case 0:
          case 1:
          case 2:
            if (listener != null) {
              CsLogger.logVerbose("PolicyMainFragment", "selection = " + position);
              listener.onPositionSelected(position);
            }
            break;

          default:
            CsLogger.logVerbose("PolicyMainFragment", "nothing selected");
            break;
          }
          // Recorded even when no listener is attached; notifyDataSetChanged re-renders the rows
          // so the highlight moves to the tapped row.
          selectedItem = position;
          ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
      }
    });

    return rootView;
  }

  @Override
  public void onClick(View v) {
    // try to reconnect to the server
    if (NetworkReceiver.isNetworkAvailable(getActivity().getApplication())) {
      CsLogger.logVerbose("PolicyMainFragment", "connected, trying to reconnect");
      // Hides retry and shows an empty progress bar while the reconnect runs; the final-policy
      // listener or the timeout restores the button.
      retryButton.setVisibility(View.INVISIBLE);
      progressBar.setVisibility(View.VISIBLE);
      progressBar.setProgress(0);
      DorbenoServerService.getInstance().reconnect();
      CsLogger.logVerbose("PolicyMainFragment", "starting/restarting timeout timer");
      // Cancels any earlier timeout so that only one can fire for the latest retry.
      if (timer != null) {
        timer.cancel();
      }
      errorText.setVisibility(View.INVISIBLE);
      timer = new Timer();
      // Fires after 30000 ms (30 s) on the Timer's own thread, so view changes are posted with
      // runOnUiThread; if a final policy arrives first, cancelTimer stops it.
      timer.schedule(new TimerTask() {
        @Override
        public final void run() {
          // update the error only if the fragment is still attached
          if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public final void run() {
                CsLogger.logVerbose("PolicyMainFragment", "timer kicked");
                ErrorReporter.reportError(
                    getActivity(), "PolicyMainFragment",
                    "timeout while reconnecting, displaying error message", 1103);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(StringIds2.error_reconnect_timeout));
                progressBar.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.VISIBLE);
              }
            });
          }
        }
      }, 30000);
    } else {
      // we're not connected, show message
      CsLogger.logVerbose("PolicyMainFragment", "disconnected, showing error");
      // Without a network no reconnect is attempted; the error is shown and reported, and the
      // retry button and progress bar keep their current state.
      errorText.setVisibility(View.VISIBLE);
      ErrorReporter.reportError(
          getActivity().getApplicationContext(), PolicyMainFragment.class.getSimpleName(),
          getString(StringIds2.error_no_connection), 2104);
      errorText.setText(getString(StringIds2.error_no_connection));
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    resumed = true;

    // handle update download progress
    messageBus.register(QueryAppsProgressMsg.class, new MsgListener(){
      @Override
      public void onMessage(Msg msg) {
        QueryAppsProgressMsg progMsg = (QueryAppsProgressMsg)msg;
        CsLogger.logVerbose("PolicyMainFragment", "updating downloads ui");
        int current_progress = progMsg.current_progress;
        int total_progress = progMsg.total_progress;

        CsLogger.logVerbose("PolicyMainFragment","updating apps and loaders progress bar "
            + current_progress + " out of " + total_progress);
        // The maximum is padded by a tenth of the total, truncated, so a full count never fills
        // the bar: total 50 gives max 50 + 5 = 55, and 50 of 55 is about 91%.
        progressBar.setMax(total_progress + (int)(0.1 * total_progress));
        progressBar.setProgress(current_progress);

      }
    });

    // handle policy receipt
    messageBus.register(PolicyReceivedMessage.class, new MsgListener(){
      @Override
      public void onMessage(Msg msg) {
        PolicyReceivedMessage policyMsg = (PolicyReceivedMessage)msg;
        // Only a successful final policy ends a retry: it hides progress, shows retry, refreshes
        // the date and cancels the timeout. A successful non-final policy is only logged, and a
        // failed one is ignored.
        if (policyMsg.success) {
          CsLogger.logVerbose("PolicyMainFragment", "received policy, final = "
              + policyMsg.isFianlPolicy);
          if (policyMsg.isFianlPolicy) {
            progressBar.setVisibility(View.INVISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            // display timestamp
            SimpleDateFormat format = new SimpleDateFormat(getString(StringIds2.last_update_date_format));
            dateText.setText(format.format(Prefs.getLastUpdate()));
            cancelTimer();
          }
        }
      }
    });

    // The host activity must implement PageChangeListener; otherwise this cast throws
    // ClassCastException.
    listener = (PageChangeListener) getActivity();
    if (largeScreen) {
      rootView.setBackgroundColor(getResources().getColor(ColorRes.menu_background));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    resumed = false;
    listener = null;
    // Stops the router that onResume registers on, and cancels the timeout so it cannot touch
    // views while paused.
    messageBus.stopAll();
    cancelTimer();

  }

  /**
   * Only stores the flag; rows pick it up on their next render, and the root background on the
   * next onResume.
   */
  public final void setLargeScreen(boolean largeScreen) {
    CsLogger.logVerbose("PolicyMainFragment", "large screen = " + largeScreen);
    this.largeScreen = largeScreen;
  }

  final void cancelTimer() {
    CsLogger.logVerbose("PolicyMainFragment", "cancel timer");
    // Timer.cancel may be called more than once; the field keeps the cancelled timer, and onClick
    // replaces it rather than rescheduling it.
    if (timer != null) {
      timer.cancel();
    }
  }
}
