/*
 * Shows a prompt to set or replace the device passcode, and a button that asks DeviceAdminWrapper
 * to request a new password. updateStatus runs on view creation, on every resume and after any
 * activity result, so coming back from the password screen rechecks the state; a positive passcode
 * expiration moves on to the next registration screen.
 */
package com.dorbeno.ui.frag;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.policy.DeviceAdminWrapper;

public class ResetDevicePasscodeFragment extends LoggingFragment {

    private TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(LayoutIds2.fragment_reset_device_passcode, container, false);
        statusView = (TextView) result.findViewById(ViewIds.passcode_status_text);

        Button button = (Button) result.findViewById(ViewIds.set_passcode_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                DeviceAdminWrapper.getInstance();
                DeviceAdminWrapper.requestPasswordSet(getActivity());
            }
        });

        updateStatus();

        return (result);
    }

    private void updateStatus() {
        DeviceAdminWrapper deviceAdminWrapper = DeviceAdminWrapper.getInstance();
        long passcodeExpiration = deviceAdminWrapper.getPasscodeExpiration();
        // A positive expiration is treated as a passcode being in place; zero or a negative value
        // keeps the user on this screen.
        if (passcodeExpiration > 0) {
            RegistrationManager.startNextScreen(getActivity());
        }

        // The status text is still set after advancing, using the replace prompt when
        // Prefs.isReplaceDevicePasscode is true.
        if (!Prefs.isReplaceDevicePasscode()) {
            statusView.setText(StringIds2.passcode_set_prompt);
        } else {
            statusView.setText(StringIds2.passcode_replace_prompt);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updateStatus();
    }
}
