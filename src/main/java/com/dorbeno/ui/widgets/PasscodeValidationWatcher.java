/*
 * Re-runs passcode validation after each edit. The new text must pass every validator in the
 * layout for enterIcon to show; then the re-entry check runs and the confirmation field is
 * cleared.
 */
package com.dorbeno.ui.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.dorbeno.ui.validators.IPasswordValidator;
import com.dorbeno.util.CsLogger;

import java.util.ArrayList;

final class PasscodeValidationWatcher implements TextWatcher
{

	private PasscodeValidationWatcher(PasscodeLayout passcodeLayout1) {
		layout = passcodeLayout1;
	}

	PasscodeValidationWatcher(PasscodeLayout passcodeLayout1, byte marker) {
		this(passcodeLayout1);
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	

	@Override
	public final void afterTextChanged(Editable s) {
		String text = s.toString();
		// The loop below only ANDs into infoShown and never sets it true, so whatever markInfoShown
		// leaves there is the starting value.
		PasscodeLayout.markInfoShown(layout);
		
		// The validators list must really be an ArrayList or this cast fails; any single false
		// result leaves infoShown false.
		for ( final IPasswordValidator validator : (ArrayList<IPasswordValidator>) layout.validators ) {
			layout.infoShown &= validator.isValid(text);
		}
		
		CsLogger.logVerbose("PasscodeLayout", "passcode valid = " + layout.infoShown);
		layout.enterIcon.setVisibility(layout.infoShown ? View.VISIBLE : View.GONE);
		PasscodeLayout.validateReentered(layout, text);
		// Any change here empties the confirmation field, so the passcode must be re-entered after
		// each edit.
		layout.confirmField.setText("");
	}

	final PasscodeLayout layout;
}
