/*
 * Shows a fixed list of four device security checks. Each row shows the policy's required setting
 * and, when expanded, the device's current state. The labels and settingKeys arrays run in
 * parallel, so row i pairs labels[i] with settingKeys[i], and expanded[i] holds that row's open or
 * closed flag. The policy requirements are read once in the constructor. toggleExpanded flips one
 * flag and redraws the list, which makes getView re-read the device state for every open row.
 */
package com.dorbeno.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbeno.api.SecurityCheck;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.policy.PolicyRequirements;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.util.CsLogger;

import java.util.Arrays;

final class PolicyComplianceAdapter extends BaseAdapter {

    private PolicyRequirements policy;

    final AppListFragment fragment;
    private String[] labels;
    private boolean[] expanded;
    /**
     * Order must match the labels built in the constructor, because getView indexes both arrays
     * with the same position.
     */
    private SecurityCheck[] settingKeys = {SecurityCheck.usb_debugging, SecurityCheck.allow_unknown_market_install,
                                           SecurityCheck.device_encryption, SecurityCheck.rooted_detection};

    public PolicyComplianceAdapter(AppListFragment fragment) {
        this.fragment = fragment;
        this.labels = new String[] {this.fragment.getString(StringIds2.usbDebuggingLabel),
                                    this.fragment.getString(StringIds2.unknownSourcesLabel),
                                    this.fragment.getString(StringIds2.deviceEncryptionLabel),
                                    this.fragment.getString(StringIds2.rootedDetectionLabel)};
        // The instance is not kept; it is created before the static getDeviceRequirements call
        // below.
        new PolicyServices(this.fragment.getActivity().getApplicationContext());
        this.policy = PolicyServices.getDeviceRequirements();
        // Sized from labels, and Java zero-fills boolean arrays, so every row starts collapsed.
        this.expanded = new boolean[this.labels.length];
    }

    @Override
    public final int getCount() {
        // The row count comes from labels alone, so adding a check needs an entry in both labels
        // and settingKeys or getView will index past settingKeys.
        return this.labels.length;
    }

    @Override
    public final Object getItem(int i) {
        return null;
    }

    @Override
    public final long getItemId(int i) {
        return 0;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        String stateText = "";
        // The list reuses rows, so a fresh row is inflated only when no recycled view is passed
        // in.
        if (view == null) {
            view = ((LayoutInflater) viewGroup.getContext().getSystemService("layout_inflater"))
                       .inflate(LayoutIds2.policyComplianceRow, null);
        }
        // The status line shows what the policy requires, chosen by getSetting returning true or
        // false.
        SecurityCheck setting = this.settingKeys[position];
        ((TextView) view.findViewById(ViewIds.complianceTitle)).setText(this.labels[position]);
        ((TextView) view.findViewById(ViewIds.complianceStatus)).setText(this.fragment.getString(
            this.policy.getSetting(setting) ? StringIds2.settingEnabled : StringIds2.settingDisabled));
        CsLogger.logVerbose("PolicyComplianceFragmnet",
                            new StringBuilder("position = ").append(position).append(" mExpandedCells[position]=")
                                .append(this.expanded[position]).toString());

        // The stub exists only until its first inflate replaces it with the detail view. A fresh
        // row therefore yields a stub and no detail view, and an already expanded or reused row
        // yields the reverse.
        ViewStub viewStub = (ViewStub) view.findViewById(ViewIds.complianceDetailStub);
        View findViewById = view.findViewById(ViewIds.complianceDetail);
        if (this.expanded[position]) {
            if (viewStub != null) {
                viewStub.inflate();
            } else {
                findViewById.setVisibility(View.VISIBLE);
            }
            String state = this.policy.getDeviceState(setting);
            switch (setting) {
                case usb_debugging:
                case device_encryption:
                case allow_unknown_market_install:
                    // The device state arrives as a string, and only the exact text "true" counts
                    // as on, so null or any other value shows the disabled text.
                    stateText = "true".equals(state) ? this.fragment.getString(StringIds2.stateEnabled)
                                                     : this.fragment.getString(StringIds2.stateDisabled);
                    break;
                // For root detection "true" means the device is rooted, so it gets its own pair of
                // texts.
                case rooted_detection:
                    stateText = "true".equals(state) ? this.fragment.getString(StringIds2.deviceRooted)
                                                     : this.fragment.getString(StringIds2.deviceNotRooted);
                    break;
                default:
                    break;
            }
            ((TextView) view.findViewById(ViewIds.complianceDetailText)).setText(stateText);
        } else if (findViewById != null) {
            // A collapsed row hides an already inflated detail; a stub that was never inflated
            // takes no space, so nothing needs hiding then.
            findViewById.setVisibility(View.GONE);
        }
        return view;
    }

    public final void toggleExpanded(int i) {
        CsLogger.logVerbose("PolicyComplianceFragmnet", new StringBuilder("position = ").append(i).toString());
        CsLogger.logVerbose("PolicyComplianceFragmnet", "mExpandedCells=" + Arrays.toString(this.expanded));
        this.expanded[i] = !this.expanded[i];
        notifyDataSetChanged();
        // When the last row is toggled, the list scrolls to it so its newly shown detail is not
        // left below the visible area.
        if (i == this.fragment.listView.getCount() - 1) {
            this.fragment.listView.setSelection(this.fragment.listView.getCount() - 1);
        }
    }
}
