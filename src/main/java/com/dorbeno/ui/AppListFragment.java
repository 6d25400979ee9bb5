package com.dorbeno.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorbeno.csui.logging.LoggingFragment;

/**
 * The device requirements of the policy, one row per security check; a tap shows the device's
 * own state for that check.
 */
public final class AppListFragment extends LoggingFragment {

    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        final PolicyComplianceAdapter adapter = new PolicyComplianceAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.toggleExpanded(position);
            }
        });
        return listView;
    }
}
