/*
 * Registration screen that only inflates the reg_activity layout on top of the logging fragment
 * activity base.
 */
package com.dorbeno.mgmt;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;

import com.dorbeno.mgmt.R;

public class RegActivity extends LoggingSherlockFragActivity {

     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.reg_activity);
     }

}
