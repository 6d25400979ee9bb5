/*
 * Shown once the current app is installed, with a message built from that app's title and a next
 * button. Pressing next advances InstallationManager to the following app and then calls
 * onAppInstalled on the hosting GooglePlayInstallWrapperActivity. The current app must be non-null
 * when the view is created; onResume and onPause add nothing to the base class.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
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
import com.dorbeno.ui.GooglePlayInstallWrapperActivity;

/**
 * Prompts the user after the target application has been installed.
 * 
 * 
 */
public final class InstallPromptFragment extends LoggingFragment {

    private TextView messageView;
    private Button installButton;

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        final View view = inflater.inflate( LayoutIds.install_prompt_fragment, null );
        installButton = (Button) view.findViewById( ViewIds.prompt_next_button );
        installButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( final View arg ) {
                // Advancing comes first, so anything the activity reads from getCurrentApp() in
                // onAppInstalled is already the next app.
                InstallationManager.getInstance().moveToNextApp();
                ( (GooglePlayInstallWrapperActivity) getSherlockActivity() ).onAppInstalled();
            }
        } );

        messageView = (TextView) view.findViewById( ViewIds.prompt_message );
        messageView.setText( String.format( getString( StringIds.install_prompt_format ), InstallationManager.getInstance().getCurrentApp().appPolicy.title ) );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
