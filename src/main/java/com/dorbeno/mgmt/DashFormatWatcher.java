/*
 * Keeps the fragment's registration code field grouped as four characters then a dash, rewriting
 * the whole text after every edit. beforeTextChanged records where the cursor lands and whether
 * the edit removed a single dash. afterTextChanged then strips every dash, drops the character
 * before a deleted dash, regroups the rest and writes it back with the listener detached.
 */
package com.dorbeno.mgmt;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats the activation code input into groups of four characters separated by dashes.
 */
final class DashFormatWatcher implements TextWatcher {
    private final int groupSize;
    private boolean deleting;
    int cursorPosition;

    final RegFragment fragment;
    
    DashFormatWatcher(RegFragment fragment)
    {
    	this.fragment=fragment;
        this.groupSize = 4;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before,
            int count) {
        // NOOP
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        cursorPosition = start + after;
        String removed = s.subSequence(start, start + count).toString();
        // Only a one-character deletion can match, since removed holds all count deleted
        // characters.
        deleting = after < count && removed.equals("-");
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String str = s.toString();
        String unformattedString = str.replaceAll("-", "");

        int numRemoved = s.length() - unformattedString.length();
        StringBuilder result = new StringBuilder();

        if (deleting) {
            // Maps the cursor into the dash-free text: deleting the dash in ABCD-EFGH gives cursor
            // 4, numShift 1 and index 3, so D is removed and the text becomes ABCE-FGH.
            int numShift = cursorPosition / 4;
            int indexToRemove = cursorPosition - numShift;
            result.append(unformattedString);
            // delete previous character instead of current
            result.replace(indexToRemove, indexToRemove + 1, "");
            unformattedString = result.toString();
            result = new StringBuilder();
            cursorPosition--;
        }

        int index = 0;
        // A length that is a multiple of four ends with a dash: ABCDEFGH becomes ABCD-EFGH-.
        for (; index + 4 <= unformattedString.length(); index += 4) {
            result.append(unformattedString.substring(index, index + 4));
            result.append("-");
        }
        result.append(unformattedString.substring(index, unformattedString.length()));

        int numAdded = result.length() - unformattedString.length();
        
        // Detached so that setText does not call this watcher again recursively.
        fragment.regCodeEditText.removeTextChangedListener(this);
        fragment.regCodeEditText.setText(result.toString());

        // Shifts the cursor by the net change in dashes over the whole text; the next line clamps
        // it to 0..length.
        cursorPosition += numAdded - numRemoved;
        int selectionIndex = Math.min(fragment.regCodeEditText.length(), Math.max(cursorPosition, 0));
        fragment.regCodeEditText.setSelection(selectionIndex);
        fragment.regCodeEditText.addTextChangedListener(this);
    }
}
