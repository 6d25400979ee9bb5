/*
 * Click handler for the policy app list: each tap flips that row's expanded state in
 * AppListAdapter2, which then rebinds the rows.
 */
package com.dorbeno.ui.widgets;

import android.view.View;
import android.widget.AdapterView;

final class AppItemClickListener implements AdapterView.OnItemClickListener
{

    AppItemClickListener(final PolicyAppsListFragment owner)
    {
        this.owner = owner;
    }
    
	@Override
    public final void onItemClick(final AdapterView adapter, final View view, final int i, final long l)
    {
        final AppListAdapter2 listAdapter = (AppListAdapter2)owner.listView.getAdapter();
        listAdapter.toggleExpanded(i);
        // Selecting the last row keeps it in view after it expands.
        if(i == owner.listView.getCount() - 1)
            owner.listView.setSelection(owner.listView.getCount() - 1);
    }

    final PolicyAppsListFragment owner;
}
