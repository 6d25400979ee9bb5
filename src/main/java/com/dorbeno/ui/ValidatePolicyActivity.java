package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.mgmt.LayoutIds2;

/**
 * Hosts ValidatePolicyFragment; a new final policy refreshes the failing checks.
 */
public class ValidatePolicyActivity extends PolicyAwareActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activity_validate_policy);
    }
}
