/*
 * Offers a start button for the current app and holds the two static helpers that the other
 * install screens call. startInstallation checks the package name, opens the market page, marks
 * the action Ongoing, starts the manager's timer and asks the host activity to refresh its shown
 * fragment. openMarketPage builds a market details URI and launches the intent made by
 * InstallActivityWrapper. Both helpers read InstallationManager.getInstance().getCurrentApp() and
 * need it non-null.
 */
package com.dorbeno.ui.frag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.AppAction;
import com.dorbeno.mgmt.AppActionState;
import com.dorbeno.mgmt.InstallationManager;
import com.dorbeno.mgmt.LayoutIds;
import com.dorbeno.mgmt.StringIds;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.install.InstallActivityWrapper;
import com.dorbeno.ui.GooglePlayInstallWrapperActivity;
import com.dorbeno.util.CsLogger;

/**
 * This view is shown when an application needs to be installed and offers
 * a button that starts the installation.
 * 
 * 
 */
public final class InstallStartFragment extends LoggingFragment {
	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {

		final View view = inflater.inflate( LayoutIds.install_start_fragment, null );
		final Button startInstallButton = (Button) view.findViewById( ViewIds.start_install_button );
		startInstallButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( final View v ) {
				startInstallation( getActivity() );
			}
		} );

		final TextView appTitle = ( (TextView) view.findViewById( ViewIds.start_install_title ) );
		appTitle.setText( String.format( getString( StringIds.start_install_format ), InstallationManager.getInstance().getCurrentApp().appPolicy.title ) );
		return view;
	}
	
	/**
	 * The activity must be a GooglePlayInstallWrapperActivity because of the cast below. An empty
	 * or null package name only logs an error: no market page opens, the state does not change and
	 * no timer starts.
	 */
	public static void startInstallation(Activity activity) {
	    final AppAction appAction = InstallationManager.getInstance().getCurrentApp();
        CsLogger.logVerbose( "GooglePlayInstallationStartWrapFragment", "starting installation for " + appAction.appPolicy.package_name );
        if ( TextUtils.isEmpty( appAction.appPolicy.package_name ) ) {
            CsLogger.logErrorPlain( "GooglePlayInstallationStartWrapFragment", "error, trying to an app with  null uri " + appAction );
        } else {
            openMarketPage( activity);

            // The state and the timer change after the market intent has started and before the
            // host refreshes its shown fragment.
            appAction.state = AppActionState.Ongoing;
            InstallationManager.getInstance().startTimer();
            ( (GooglePlayInstallWrapperActivity) activity ).refreshShownFragment();

        }
	}
	
    public static void openMarketPage( final Activity activity ) {
        final String marketUri = "market://details?id=" + InstallationManager.getInstance().getCurrentApp().appPolicy.package_name;

        // The wrapper intent gets the title, the market URI and the package name of the same
        // current app.
        final Intent installIntent = InstallActivityWrapper.installIntent( activity, InstallationManager.getInstance().getCurrentApp().appPolicy.title,
                marketUri, InstallationManager.getInstance().getCurrentApp().appPolicy.package_name );
        activity.startActivity( installIntent );
    }

}
