package com.dorbeno.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.IDorbenoApp;
import com.dorbeno.mgmt.LayoutIds;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.ui.frag.PolicyAppsFragment;
import com.dorbeno.ui.frag.PolicyMainFragment;
import com.dorbeno.ui.frag.PageChangeListener;
import com.dorbeno.ui.frag.PolicyPropertiesFragment;
import com.dorbeno.util.CsLogger;

/**
 * shows the received policy: a main list and a details fragment for the selected item
 *
 */
public class PolicyActivity extends LoggingSherlockFragActivity implements PageChangeListener {

    private FrameLayout placeholder;
    private SandboxServiceClient service;

    /**
     * Set once in onCreate from the inflated layout. It decides which container onPositionSelected
     * replaces.
     */
    private boolean largeScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.acivity_policy);

        // Only the two pane layout has this view, so null means the single pane layout.
        placeholder = (FrameLayout) findViewById(ViewIds.two_pane_placeholder);

        // the layout decides whether this is a two pane (large screen) layout
        if (placeholder != null) {
            largeScreen = true;
            // In two pane layout the main fragment is expected to exist already under
            // main_policy_fragment, so it is looked up rather than added.
            PolicyMainFragment policyMainFragment = (PolicyMainFragment) getSupportFragmentManager().findFragmentById(
                    ViewIds.main_policy_fragment);
            // tell the main fragment to act accordingly
            policyMainFragment.setLargeScreen(largeScreen);

        } else if (savedInstanceState == null) {
            // In single pane layout the main fragment is added in code to content_frame, which is
            // the same container the details fragments later replace.
            PolicyMainFragment policyMainFragment = new PolicyMainFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(ViewIds.content_frame, policyMainFragment);
            transaction.commit();
        }
        CsLogger.logVerbose("PolicyActivity", "largeScreen = " + largeScreen);

        // Used to request focus on resume and to hand focus back to the sandbox on pause.
        service = ((IDorbenoApp) getApplication()).getService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        service.focus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        service.requestSandboxRefocus();
    }

    @Override
    public final void onPositionSelected(int position) {
        CsLogger.logVerbose("PolicyActivity", "policy item selected : " + position);
        LoggingFragment fragment;
        // switch fragments, the fragment shown in the second window
        // that will be the one in content_frame for phones, or the one under two_pane_placeholder for tablets
        switch (position) {
            case 0:
                CsLogger.logVerbose("PolicyActivity", "showing policy apps fragment");
                fragment = new PolicyAppsFragment();
                break;
            case 1:
                CsLogger.logVerbose("PolicyActivity", "showing policy props fragment");
                fragment = new PolicyPropertiesFragment();
                break;
            case 2:
                CsLogger.logVerbose("PolicyActivity", "showing system policy fragment");
                fragment = new AppListFragment();
                break;
            default:
                fragment = new PolicyAppsFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // For a large screen TWO page layout, simply replace the details fragment
        if (largeScreen) {
            CsLogger.logVerbose("PolicyActivity", "replacing placeholder");
            transaction.replace(ViewIds.two_pane_placeholder, fragment);
        } else {
            // For a small screen ONE page layout, replace the list fragment
            CsLogger.logVerbose("PolicyActivity", "replacing main fragment");
            transaction.replace(ViewIds.content_frame, fragment);
            // Only the single pane layout adds to the back stack, so back returns to the main
            // list. In two pane layout the list stays visible beside the details.
            transaction.addToBackStack(null);
        }
        // Commit the transaction
        transaction.commit();
    }

}
