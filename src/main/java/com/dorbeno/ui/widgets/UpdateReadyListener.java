/*
 * Responds to a download-completed message, ignoring its content, by asking PolicyServices whether
 * all pending updates are downloaded. Under the shared static lock it acts at most once until
 * updateDialogShown is cleared. In admin install mode with no logout needed it stops silently;
 * otherwise it shows an alert whose action runs UpdateReadyRunnable.
 */
package com.dorbeno.ui.widgets;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.UiUtils;

final class UpdateReadyListener implements MsgListener
{

    UpdateReadyListener(final PolicyAppsListFragment owner)
    {
        this.owner = owner;
    }

	@Override
    public final void onMessage(final Msg msg)
    {
        final PolicyServices updateService = new PolicyServices(owner.getActivity());
        synchronized(PolicyAppsListFragment.lock)
        {
            if(updateService.hasPendingWork() && updateService.allUpdatesDownloaded() && !PolicyAppsListFragment.updateDialogShown)
            {
                // The flag is set before the branch, so the silent path also counts as handled and
                // later messages do nothing.
                PolicyAppsListFragment.updateDialogShown = true;
                if(MdmProxy.getInstance().isAdminInstallMode() && !updateService.needsLogout())
                {
                    // we're done, updates are ready and installed silently.
                    CsLogger.logVerbose("policy.apps.view", "all updates are ready and installed silently");
                    return;
                }
                // updates are ready, so show dialog.
                CsLogger.logVerbose("policy.apps.view", "all updates are ready - showing dialog");
                UiUtils.showAlertDialog(owner.getActivity(), 
                        owner.getString(StringIds2.cR), 
                        owner.getString(StringIds2.cS), 
                        owner.getString(StringIds2.bL), 
                        new UpdateReadyRunnable(this, updateService));
            }
        }
    }

    final PolicyAppsListFragment owner;
}
