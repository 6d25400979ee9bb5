package com.dorbeno.ui.widgets;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Only afterTextChanged acts. It reads the passcode field itself, not the Editable it is given,
 * and passes that text to validateReentered.
 */
final class PasscodeTextWatcher implements TextWatcher
{
	private PasscodeTextWatcher(PasscodeLayout passcodeLayout1) {
		layout = passcodeLayout1;
	}

	/**
	 * The byte argument is ignored and only selects this constructor.
	 */
	PasscodeTextWatcher(PasscodeLayout passcodeLayout1, byte marker) {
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
		final String txt = layout.passcodeField.getText().toString();
		PasscodeLayout.validateReentered(layout, txt);
	}

	final PasscodeLayout layout;
}
