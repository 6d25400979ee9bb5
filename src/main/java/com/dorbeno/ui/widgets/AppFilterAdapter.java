/*
 * Builds a fixed list of AppInfo records from CSAAppManager when constructed, picked by a mode
 * string. Each record is shown as an icon and a label taken from the PolicyClient policy for its
 * package name. Observers are accepted but not stored, so the rows never change after
 * construction; showing newer app states takes a new adapter.
 */
package com.dorbeno.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.state.AppInfo;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.UiUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class AppFilterAdapter implements ListAdapter {
	/**
	 * The mode string must be non-null, since equals is called on it. "market" keeps AppSkipped
	 * apps, "loader" keeps skipped-or-failed apps other than AppSkipped, and "fatal" keeps failed
	 * apps other than AppSkipped. Any other value yields an empty list.
	 */
	public AppFilterAdapter(Context context, final String s) {
		// Sets up the image loader that getView later uses for policy icons.
		UiUtils.initImageLoader(context);
		if(s.equals("market")) {
			CSAAppManager.getInstance();
			apps = CSAAppManager
					.getInfosByState(AppState.AppSkipped);
		} else if(s.equals("loader")) {
			apps = new Vector ();
			CSAAppManager.getInstance();			
			for( Object appInfo : CSAAppManager.getAllInfos()) 
			{
				AppInfo info = (AppInfo) appInfo;
				if(info.state.isSkippedOrFailed() && info.state != AppState.AppSkipped) 
				{					
					apps.add(info);
				}
			}
		} else if(s.equals("fatal")) {
			apps = new Vector();
			CSAAppManager.getInstance();
			for(final Iterator iterator = CSAAppManager.getAllInfos().iterator(); iterator
					.hasNext();) {
				AppInfo info = (AppInfo) iterator.next();
				if(info.state.isFailed() && info.state != AppState.AppSkipped) {
					apps.add(info);
				}
			}

		} else {
			apps = new Vector();
		}
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public final int getCount() {
		return apps.size();
	}

	@Override
	public final Object getItem(final int i) {
		return apps.get(i);
	}

	@Override
	public final long getItemId(final int i) {
		// The position doubles as the id; because the list is fixed after construction, ids do not
		// shift.
		return i;
	}

	@Override
	public final int getItemViewType(final int i) {
		return 1;
	}

	@Override
	public final View getView(final int i, View view, final ViewGroup viewgroup) {
		if(view == null) {
			final LayoutInflater layoutinflater = (LayoutInflater) viewgroup
					.getContext().getSystemService("layout_inflater");
			// A new view is inflated without a parent; a recycled view is reused and its label is
			// rewritten below.
			view = layoutinflater.inflate(LayoutIds2.l, null);
		}
		final ImageView imageview = (ImageView) view
				.findViewById(ViewIds.f);
		final TextView textview = (TextView) view.findViewById(ViewIds.g);
		final String s = ((AppInfo) apps.get(i)).packageName;
		final PolicyClient policyclient = PolicyClient.getInstance();
		// When the package has a policy, its icon URL is loaded asynchronously and its title is
		// shown; otherwise the raw package name is the label.
		final DevicePolicy.AppPolicy apppolicy = policyclient.getAppPolicy(s);
		if(apppolicy != null) {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(apppolicy.icon_url, imageview);
			textview.setText(apppolicy.title);
		} else {
			textview.setText(s);
		}
		return view;
	}

	@Override
	public final int getViewTypeCount() {
		return 1;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final boolean isEmpty() {
		return false;
	}

	@Override
	public final boolean isEnabled(final int i) {
		return true;
	}

	@Override
	public final void registerDataSetObserver(
			final DataSetObserver datasetobserver) {
	}

	@Override
	public final void unregisterDataSetObserver(
			final DataSetObserver datasetobserver) {
	}

	private List apps;
}
