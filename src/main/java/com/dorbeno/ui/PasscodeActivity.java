/*
 * Shows the passcode screen. Extending PolicyAwareActivity makes it react to final-policy messages
 * while it is resumed.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.mgmt.LayoutIds;

public class PasscodeActivity extends PolicyAwareActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_passcode);
    }
}
