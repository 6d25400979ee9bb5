/*
 * Translates registration message codes into UI changes on a RegistrationFragment. 4001 and 4003
 * are only logged, and 4002 shows the connectivity error. 4000, 4004 and 4005 each report an error
 * with its own code, show errorView with a matching text and dismiss progressDialog. Unknown codes
 * are ignored.
 */
package com.dorbeno.ui.frag;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dorbeno.mgmt.StringIds;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.util.CsLogger;

/**
 * Used to update UI after updated registration state.
 * 
 * 
 */
final class RegistrationHandler extends Handler {
	final RegistrationFragment fragment;

	RegistrationHandler( final RegistrationFragment registrationFragment ) {
		this.fragment = registrationFragment;
	}

	@Override
	public void handleMessage( final Message msg ) {

		// No lifecycle check is made, so the error cases need errorView and progressDialog to
		// exist on the fragment.
		switch ( msg.what ) {
		case 4001:
			CsLogger.logVerbose( "RegistrationFragment", "registeration succ. updating ui" );
			break;

		case 4002:
			CsLogger.logVerbose( "RegistrationFragment", "connectivity error. updating ui" );
            fragment.showConnectivityError();
			break;

		case 4003:
			CsLogger.logVerbose( "RegistrationFragment", "get domains succ, updating ui" );
			break;

		case 4005:
            ErrorReporter.reportError( fragment.getActivity(), "RegistrationFragment", "get domains error", 1007 );
			fragment.errorView.setVisibility( View.VISIBLE );
			fragment.errorView.setText( StringIds.error_get_domains );
			fragment.progressDialog.dismiss();
			break;
		case 4004:
            ErrorReporter.reportError( fragment.getActivity(), "RegistrationFragment", "failed parsing domains list.", 1008 );
			fragment.errorView.setVisibility( View.VISIBLE );
			fragment.errorView.setText( StringIds.error_parsing_domains );
			fragment.progressDialog.dismiss();
			break;

		case 4000:
            // Shares its log text with 4004 but is told apart by code 1012 and the
            // no-matching-domains message.
            ErrorReporter.reportError( fragment.getActivity(), "RegistrationFragment", "failed parsing domains list.", 1012 );
			fragment.errorView.setVisibility( View.VISIBLE );
			fragment.errorView.setText( StringIds.error_no_matching_domains );
			fragment.progressDialog.dismiss();
			break;

		}
	}
}
