/*
 * Turns status codes from registration and domain-list work into updates on the owning
 * RegFragment. Codes 4001 and 4003 are only logged, and 4002 shows a connectivity error. Codes
 * 4005, 4000 and 4004 each report a numbered error, show a matching message in errorTextView and
 * dismiss progressDialog; any other code is ignored. handleMessage runs on the looper this handler
 * was bound to, so its view updates are valid only when that is the UI thread.
 */
package com.dorbeno.mgmt;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.util.CsLogger;

import com.dorbeno.mgmt.R;

final class RegistrationHandler extends Handler {

	final RegFragment fragment;
		
		RegistrationHandler(RegFragment fragment)
		{
			this.fragment=fragment;
		}

		
        @Override
        public final void handleMessage(Message msg) {
        	switch (msg.what) {
	            case 4001:
	            	CsLogger.logVerbose("RegistrationFragment","registeration succ. updating ui");
	            	break;
	            	
	            case 4002:
	            	CsLogger.logVerbose("RegistrationFragment","connectivity error. updating ui");
	            	fragment.showConnectivityError();
	            	break;
	            	
	            case 4003:
	            	CsLogger.logVerbose("RegistrationFragment", "get domains succ, updating ui");
	            	break;
	            	
	            case 4005:
	            	// progressDialog must already exist when these error codes arrive, since
	            	// dismiss is called on it without a null check.
	            	ErrorReporter.reportError(fragment.getActivity(),"RegistrationFragment","get domains error",1007);
					fragment.errorTextView.setVisibility(View.VISIBLE);
					fragment.errorTextView.setText(R.string.e1007_failed_getting_domains);
	            	fragment.progressDialog.dismiss();
	            	
	            	break;
	            	
	            case 4000: {
	            	ErrorReporter.reportError(fragment.getActivity(),"RegistrationFragment","failed parsing domains list.",1012);
					fragment.errorTextView.setVisibility(View.VISIBLE);
					fragment.errorTextView.setText(R.string.e1012_failed_parsing_domains);
	            	fragment.progressDialog.dismiss();
	            	
	            	break;
	            }
	            case 4004: {
	            	// Same log text as 4000, but a different error number, 1008, and a different
	            	// message resource.
	            	ErrorReporter.reportError(fragment.getActivity(),"RegistrationFragment","failed parsing domains list.",1008);
					fragment.errorTextView.setVisibility(View.VISIBLE);
					fragment.errorTextView.setText(R.string.e1008_failed_parsing_domains);
	            	fragment.progressDialog.dismiss();
	            	
	            	break;
	            }
	            
	        }
		
        }
		
	}
