/*
 * Shows the eulaLayout on top of the behavior inherited from PolicyAwareActivity.
 */
package com.dorbeno.ui;

import android.os.Bundle;

import com.dorbeno.mgmt.LayoutIds2;

public class EulaActivity extends PolicyAwareActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.eulaLayout);
    }
}
