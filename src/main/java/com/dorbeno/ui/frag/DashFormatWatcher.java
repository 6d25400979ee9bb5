/*
 * Keeps the registration key field of a RegistrationFragment in groups of four characters
 * separated by dashes. beforeTextChanged records where the caret will land and whether the edit
 * removes exactly one dash. afterTextChanged strips all dashes, drops the digit before a removed
 * dash, regroups the text and restores the caret shifted by the change in dash count.
 */
package com.dorbeno.ui.frag;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a text field to be like ####-####-####-####
 * 
 * 
 */
final class DashFormatWatcher implements TextWatcher {
  

    private boolean deletingDash;
    int cursor;
    final RegistrationFragment fragment;
	private final int groupSize = 4;

	DashFormatWatcher( final RegistrationFragment fragment ) {
		this.fragment = fragment;
	}

	@Override
	public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {
	}

	@Override
	public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ) {
		// Caret position after the edit: the start of the change plus the inserted length.
		cursor = start + after;

		final String str = s.subSequence( start, start + count ).toString();
		deletingDash = after < count && str.equals( "-" );
	}

	@Override
	public void afterTextChanged( final Editable s ) {
		String fixedText = s.toString().replaceAll( "-", "" );
		final int previousDashCount = s.length() - fixedText.length();
		final StringBuilder builder = new StringBuilder();
		if ( deletingDash ) {
			// a deleted dash removes the digit in front of it
			final int delPos = cursor - cursor / groupSize;
			builder.append( fixedText );
			builder.replace( delPos, delPos + 1, "" );
			fixedText = builder.toString();

			builder.delete( 0, builder.length() );
			cursor--;

		}
		int i = 0;
		// A full last group also gets a dash, so 1234 becomes 1234-.
		while ( i + groupSize <= fixedText.length() ) {
			builder.append( fixedText.substring( i, i + groupSize ) );
			builder.append( "-" );
			i += groupSize;
		}
		builder.append( fixedText.substring( i, fixedText.length() ) );
		final int dashDelta = builder.length() - fixedText.length();

		// The watcher is detached around setText so that its own change does not trigger it again.
		fragment.regKeyField.removeTextChangedListener( this );
		fragment.regKeyField.setText( builder.toString() );
		cursor += dashDelta - previousDashCount;
		// Clamped to the range 0 to the length of the new text.
		final int actualCursor = Math.min( fragment.regKeyField.length(), Math.max( cursor, 0 ) );
		fragment.regKeyField.setSelection( actualCursor );

		fragment.regKeyField.addTextChangedListener( this );
	}
}
