/*
 * Builds a fixed list of label and value rows for the policy properties screen in its constructor.
 * The rows are policy name, compliance, policy and passcode expiry dates, VPN connection state,
 * error reporting level and transaction sizes. Every value is turned into a string once, so the
 * list shows a snapshot taken when the adapter is created. getView only copies the row at a
 * position into a reused or newly inflated row layout.
 */
package com.dorbeno.ui.frag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.csshared.ConnectionState;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csshared.VpnManager;
import com.dorbeno.mgmt.LayoutIds;
import com.dorbeno.mgmt.StringIds;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.policy.PolicyRequirements;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.TransactionSizeChecker;
import com.dorbeno.util.PackageInstallUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

final class PolicyPropertiesAdapter extends BaseAdapter {
	/**
	 * Parallel lists: index i of labels and index i of values belong to the same row.
	 */
	private ArrayList labels = new ArrayList();
	private ArrayList values = new ArrayList();
	/**
	 * The owner must be attached to an activity while the constructor runs, because several calls
	 * use getActivity().
	 */
	final PolicyPropertiesFragment owner;

	public PolicyPropertiesAdapter( final PolicyPropertiesFragment owner ) {
		this.owner = owner;

		final DevicePolicy pol = com.dorbeno.policy.PolicyClient.getInstance().getDevicePolicy();
		final SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy" );
		new PolicyServices( owner.getActivity().getApplicationContext() );
		final PolicyRequirements requirements = PolicyServices.getDeviceRequirements();
		VpnManager.init(owner.getActivity().getApplicationContext());
		final ConnectionState vpnState = VpnManager.getState();
		// A missing preference yields time 0, the epoch, as the passcode set date.
		final Date setdate = new Date( Prefs.getPrefs().getLong( "passcode_set_date", 0L ) );
		CsLogger.logVerbose( "PolicyPropertiesFragment", "set date = " + sdf.format( setdate.getTime() ) );
		final Calendar cal = Calendar.getInstance();
		cal.setTime( setdate );
		// Passcode expiry is the set date plus expiration_days calendar days.
		cal.add( Calendar.DATE, pol.properties.expiration_days );

		addRow( StringIds.policy_name_label, pol.policy_name );
		addRow( StringIds.compliance_label, requirements.isValid() ? "Compliant" : "Not Compliant" );
		// last update plus the policy lifetime in days (8.64E07 ms per day)
		addRow( StringIds.policy_expiration_label, sdf.format( Prefs.getLastUpdate().longValue() + pol.properties.policy_expiration_days * 8.64E07 ) );
		addRow( StringIds.passcode_expiration_label, sdf.format( cal.getTime() ) );
		addRow( StringIds.connection_state_label, vpnState );
		addRow( StringIds.error_reporting_level_label, pol.properties.error_reporting_level );
		final int maxTrans = com.dorbeno.util.TransactionSizeChecker.getMaxTransactionSize();
        final int actualTrans = com.dorbeno.util.PackageInstallUtils.checkTransactionSize( owner.getActivity() );
		// Integer division truncates, so a size of 524288 shows as 524k.
		final String transBuf = String.format( "%sk - actual=%sk", maxTrans / 1000, actualTrans / 1000 );
		CsLogger.logDebug( "PolicyPropertiesFragment", "maxtrans " + transBuf );
		addRow( StringIds.max_transaction_label, transBuf );
	}

	private void addRow( final int label, final Object value ) {
		labels.add( owner.getString( label ) );
		// String.valueOf turns a null value into the text null instead of failing.
		values.add( String.valueOf( value ) );
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public Object getItem( final int position ) {
		return null;
	}

	@Override
	public long getItemId( final int position ) {
		return 0;
	}

	@Override
	public View getView( final int position, View view, final ViewGroup parent ) {
		// Reuses the recycled row view when the list passes one, and inflates a new row otherwise.
		if ( view == null ) {
			final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			view = inflater.inflate( LayoutIds.policy_properties_row, null );
		}
		( (TextView) view.findViewById( ViewIds.policy_property_label ) ).setText( (CharSequence) labels.get( position ) );
		( (TextView) view.findViewById( ViewIds.policy_property_value ) ).setText( (CharSequence) values.get( position ) );
		return view;

	}
}
