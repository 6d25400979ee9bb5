/*
 * Shows the current app of InstallationManager, with its title and icon, plus an install button
 * and a skip button. Install marks that app action Ongoing, starts the manager's timer and opens
 * the market page. Skip records the package as skipped and refreshes the manager. It then either
 * starts installing the new current app or tells the hosting GooglePlayInstallWrapperActivity that
 * it is done. onDestroyView stops the timer again, and getCurrentApp() must be non-null when the
 * view is created.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.AppActionState;
import com.dorbeno.mgmt.InstallationManager;
import com.dorbeno.mgmt.LayoutIds;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.GooglePlayInstallWrapperActivity;
import com.dorbeno.ui.UiUtils;

public final class AppDetailsFragment extends LoggingFragment {
    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        final View view = inflater.inflate( LayoutIds.app_details_fragment, null );
        final Button installButton = (Button) view.findViewById( ViewIds.details_install_button );
        installButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( final View arg ) {

                // The state and the timer are set before the market is opened, so the action
                // already counts as in progress while the market screen is up.
                InstallationManager.getInstance().getCurrentApp().state = AppActionState.Ongoing;
                InstallationManager.getInstance().startTimer();
                InstallStartFragment.openMarketPage( getActivity() );
            }
        } );

        view.findViewById( ViewIds.details_skip_button ).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( final View arg0 ) {
                final String packageName = InstallationManager.getInstance().getCurrentApp().appPolicy.package_name;
                try {

                    CSAAppManager.getInstance().setPackageState( packageName, AppState.AppSkipped );

                    // refresh() recomputes the current app after the skip; a null result means no
                    // app is left to install.
                    InstallationManager.getInstance().refresh();
                    if ( InstallationManager.getInstance().getCurrentApp() != null ) {
                        InstallStartFragment.startInstallation( getActivity() );

                    } else {
                        ( (GooglePlayInstallWrapperActivity) getSherlockActivity() ).onAppInstalled();
                    }

                } catch ( final Exception e ) {
                    // Any failure while skipping is rethrown unchecked, with the package name in
                    // the message.
                    throw new RuntimeException( "unable to get package info for " + packageName, e );
                }
            }
        } );

        ( (TextView) view.findViewById( ViewIds.app_title ) ).setText( InstallationManager.getInstance().getCurrentApp().appPolicy.title );
        // The loader is initialised here, before displayImage uses its singleton.
        UiUtils.initImageLoader( getActivity() );
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage( InstallationManager.getInstance().getCurrentApp().appPolicy.icon_url, (ImageView) view.findViewById( ViewIds.app_icon ) );
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        InstallationManager.getInstance().stopTimer();
    }

}
