/*
 * Shows the device policy properties as a list with a header and a fixed background colour. The
 * list content comes from a PolicyPropertiesAdapter created in onCreateView. The values are
 * therefore read whenever the view is created, and this fragment does not update them afterwards.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbeno.csui.logging.LoggingFragment;

public final class PolicyPropertiesFragment extends LoggingFragment {

    private ListView listView;
    private TextView headerView;

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        final View view = inflater.inflate( com.dorbeno.mgmt.LayoutIds.policy_properties_fragment, null );

        listView = (ListView) view.findViewById( com.dorbeno.mgmt.ViewIds.policy_properties_list );
        // Built here, while the fragment is attached, because the adapter's constructor calls
        // getActivity() on it.
        final PolicyPropertiesAdapter adapter = new PolicyPropertiesAdapter( this );
        listView.setAdapter( adapter );
        headerView = (TextView) view.findViewById( com.dorbeno.mgmt.ViewIds.policy_properties_header );
        headerView.setText( com.dorbeno.mgmt.StringIds.policy_properties_title );
        view.setBackgroundColor( getResources().getColor( com.dorbeno.mgmt.ColorRes.policy_properties_background ) );
        return view;
    }


}
