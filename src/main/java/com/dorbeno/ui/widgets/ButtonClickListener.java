/*
 * Handles a tap on a row's update button. It reports the loader for the unprefixed package as
 * installed, rebinds the list and shows the bar's starting tenth. It then asks the owning
 * PolicyAppsFragment to refresh update state and starts its progress timer. Any exception goes to
 * CsLogger.reportBug instead of propagating.
 */
package com.dorbeno.ui.widgets;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.BaseAdapter;

import com.dorbeno.activation.LoaderManager;
import com.dorbeno.ui.frag.PolicyAppsFragment;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

final class ButtonClickListener implements View.OnClickListener
{

    ButtonClickListener(final AppListAdapter2 adapter, final PackageInfo packageInfo, final ProgressButton button)
    {
        this.adapter = adapter;
        this.packageInfo = packageInfo;
        this.button = button;
    }

	@Override
    public final void onClick(final View view)
    {
        try
        {
            LoaderManager.getInstance().notifyLoaderInstalled(adapter.owner.getActivity().getApplicationContext(), CsUtils.stripDorbenoPrefix(packageInfo.packageName), true);
            ((BaseAdapter)adapter.owner.listView.getAdapter()).notifyDataSetChanged();
            // 0.1 matches the bar start that AppListAdapter2 draws for zero progress.
            button.setProgress(0.1F);
            button.invalidate();
            adapter.owner.owner.refreshUpdateState();
            PolicyAppsFragment.startProgressTimer(adapter.owner.owner);
        }
        catch(final Exception ex)
        {
            CsLogger.reportBug(ex);
        }
    }

    final AppListAdapter2 adapter;
    final PackageInfo packageInfo;
    final ProgressButton button;
}
