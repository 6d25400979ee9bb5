/*
 * Applies messages to an AwaitingInstallFragment: what 0 writes arg1 into the countdown text, and
 * what 1 tells the hosting GooglePlayInstallWrapperActivity that the app was installed. Messages
 * are dropped unless the fragment is resumed and visible and has its status view; other codes are
 * ignored.
 */
package com.dorbeno.ui.frag;

import android.os.Handler;
import android.os.Message;

import com.dorbeno.ui.GooglePlayInstallWrapperActivity;

/**
 * Handles UI updates for the given awaiting install fragment.
 * 
 * 
 */
final class AwaitingInstallHandler extends Handler {
	private final AwaitingInstallFragment fr;

	AwaitingInstallHandler( final AwaitingInstallFragment fr ) {
		this.fr = fr;
	}

	@Override
	public void handleMessage( final Message msg ) {
		if ( fr.isResumed() && fr.isVisible() ) {
			if ( fr.statusView != null ) {
				switch ( msg.what ) {

				case 0:
					fr.statusView.setText( String.valueOf( msg.arg1 ) );
					break;
				case 1:
					final GooglePlayInstallWrapperActivity activity = (GooglePlayInstallWrapperActivity) fr.getActivity();
					activity.onInstalledWhileShown();
					break;
				}
			}

		}

	}
}
