/*
 * Hosts the ListView for a set of app policies, backed by an AppListAdapter2 built at construction
 * and by a click handler that expands rows. Between onResume and onPause it listens for
 * DownloadCompletedMsg through a fresh MsgRouter, handled by UpdateReadyListener. The static lock
 * and updateDialogShown flag are shared by every instance and by that listener.
 */
package com.dorbeno.ui.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dorbeno.api.downloads.DownloadCompletedMsg;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.ui.frag.PolicyAppsFragment;

import java.util.HashMap;

public final class PolicyAppsListFragment extends LoggingFragment {
	/** The system recreates a restored page through this one; its list stays empty until the pager builds the page anew. */
	public PolicyAppsListFragment() {
	}

	public PolicyAppsListFragment(final HashMap packageInfos,
			final DevicePolicy.AppPolicy[] policies,
			final PolicyAppsFragment owner) {
		this.packageInfos = packageInfos;
		this.policies = policies;
		this.owner = owner;
		adapter = new AppListAdapter2(this, this.policies);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(LayoutIds2.V, null);
		// Cleared on each view creation, so the update dialog can show again once the view is
		// rebuilt.
		PolicyAppsListFragment.updateDialogShown = false;
		listView = (ListView) view.findViewById(ViewIds.bo);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AppItemClickListener(this));
		return view;
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (ipcClient != null) {
			ipcClient.stopAll();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// A new router is made on each resume; onPause stops the one in use.
		ipcClient = new MsgRouter(getActivity());
		ipcClient.register(DownloadCompletedMsg.class, new UpdateReadyListener(
				this));
	}

	static Object lock = new Object();
	/**
	 * Looked up by AppListAdapter2 under both plain and prefixed package names.
	 */
	HashMap packageInfos;
	ListView listView;
	private AppListAdapter2 adapter;
	private MsgRouter ipcClient;
	private DevicePolicy.AppPolicy[] policies;
	static boolean updateDialogShown;
	PolicyAppsFragment owner;
}
