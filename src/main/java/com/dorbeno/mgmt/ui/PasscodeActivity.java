/*
 * Shows the passcode screen by inflating passcode_activity; all other behaviour comes from the
 * logging base class.
 */
package com.dorbeno.mgmt.ui;

import android.os.Bundle;

import com.dorbeno.csui.logging.LoggingSherlockFragActivity;
import com.dorbeno.mgmt.LayoutIds2;

public class PasscodeActivity extends LoggingSherlockFragActivity
{

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      setContentView(LayoutIds2.passcode_activity);
   }
   
   
}
