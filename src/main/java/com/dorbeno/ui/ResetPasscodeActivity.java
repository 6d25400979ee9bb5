package com.dorbeno.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import dorbeno.api.ui.ResetPassCodeEntered;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.AnimIds;
import com.dorbeno.mgmt.LayoutIds;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.ui.frag.ForgotPasscodeFragment;
import com.dorbeno.ui.frag.PasswordFragment;

public class ResetPasscodeActivity extends PolicyAwareActivity {

	/**
	 * Separate from the base class router. It lives from onCreate to onDestroy, so the reset
	 * message is handled even while the activity is paused or stopped.
	 */
	private MsgRouter messageBus2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_reset_passcode);

		// If a savedInstanceState is given, this activity is being re-created
		// and the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			// Added only on first creation. On re-creation the fragment manager already restores
			// it, and adding again would stack a second copy.
			ForgotPasscodeFragment f = new ForgotPasscodeFragment();
			getSupportFragmentManager().beginTransaction().add(ViewIds.reset_passcode_fragment, f)
					.commit();

		}

		// change to password fragment when a ResetPassCodeEntered message is received
		messageBus2 = new MsgRouter(this, null);
		messageBus2.register(ResetPassCodeEntered.class, new MsgListener() {
			@Override public void onMessage(Msg message) {
				showPasswordFragment();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		messageBus2.stopAll();
	}

	/**
	 * Called when the reset passcode entered message is received
	 */
	public void showPasswordFragment() {
		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager()
				.beginTransaction();
		// Set before replace, because custom animations apply only to operations added after this
		// call.
		fragmentTransaction.setCustomAnimations(AnimIds.anim_slide_in, AnimIds.anim_slide_out);
		PasswordFragment fragment = new PasswordFragment();
		fragment.pincode = null;
		fragment.setCloseOnSave();
		// Replace the fragment in the reset passcode container
		fragmentTransaction.replace(ViewIds.reset_passcode_fragment, fragment);
		// Commit the transaction
		fragmentTransaction.commitAllowingStateLoss();
	}
}
