/*
 * Shows a countdown and the current app's title while the market installs the app, with a button
 * that reopens the market page. While resumed, the fragment registers its AwaitingInstallHandler
 * with InstallationManager, which delivers countdown ticks and the installed signal. onPause
 * clears the handler, so no messages arrive for a paused screen. The countdown text starts from
 * getCountdown() and is then updated only through the handler.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.InstallationManager;
import com.dorbeno.mgmt.LayoutIds;
import com.dorbeno.mgmt.StringIds;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.util.CsLogger;

/**
 * This screen is shown when the user presses the "Go to Google Play" button. The
 * screen is shown while Market is launched and installs the app.
 *
 */
public final class AwaitingInstallFragment extends LoggingFragment {
    /**
     * Package-private so that AwaitingInstallHandler can write countdown values into it.
     */
    TextView statusView;
    private TextView titleView;
    private Button installButton;
    /**
     * One handler per fragment instance; it holds this fragment and checks its state before
     * touching any view.
     */
    private Handler handler = new AwaitingInstallHandler( this );

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        final View view = inflater.inflate( LayoutIds.awaiting_install_fragment, null );
        installButton = (Button) view.findViewById( ViewIds.awaiting_market_button );
        installButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( final View arg ) {
                InstallStartFragment.openMarketPage( getActivity() );
            }


        } );

        statusView = (TextView) view.findViewById( ViewIds.countdown_text );
        statusView.setText( String.valueOf( InstallationManager.getInstance().getCountdown() ) );
        titleView = (TextView) view.findViewById( ViewIds.awaiting_title );
        // With no current app, the title keeps its layout text and the case is only logged.
        if ( InstallationManager.getInstance().getCurrentApp() != null ) {
            titleView.setText( String.format( getString( StringIds.awaiting_install_format ), InstallationManager.getInstance().getCurrentApp().appPolicy.title ) );

        } else {
            CsLogger.logVerbose( "GooglePlayAwaitingInstallWrapFragment", "error, starting screen with null install app" );
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and clearing in onPause ties message delivery to the resumed period.
        InstallationManager.getInstance().setHandler( handler );

    }

    @Override
    public void onPause() {
        super.onPause();
        InstallationManager.getInstance().setHandler( null );

    }


}
