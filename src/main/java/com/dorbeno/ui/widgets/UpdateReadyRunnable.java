/*
 * Dialog action that moves to the update flow: a logout screen when PolicyServices reports one is
 * needed, otherwise the welcome-back activity class from RegistrationManager. The current activity
 * is then finished.
 */
package com.dorbeno.ui.widgets;

import android.content.Intent;

import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.ui.LogoutForUpdateActivity;
import com.dorbeno.util.CsLogger;

final class UpdateReadyRunnable implements Runnable
{

    UpdateReadyRunnable(final UpdateReadyListener listener, final PolicyServices updateService)
    {
    	this.listener = listener;
    	policy = updateService;
    }

	@Override
    public final void run()
    {
        CsLogger.logVerbose("policy.apps.view", "all updates are ready - moving to updates");
        final Intent intent;
        // needsLogout is asked again here, so the choice reflects the state when the user
        // responds, not when the dialog was built.
        if(policy.needsLogout())
        {
            // REORDER_TO_FRONT brings an existing instance of the target activity forward rather
            // than stacking a new one.
            intent = (new Intent(listener.owner.getActivity(), LogoutForUpdateActivity.class)).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else
        {
            intent = (new Intent(listener.owner.getActivity(), RegistrationManager.getWelcomeBackActivityClass())).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        listener.owner.getActivity().startActivity(intent);
        listener.owner.getActivity().finish();
    }

    final UpdateReadyListener listener;
    final PolicyServices policy;
}
