/*
 * Wraps the platform EditTextPreference so that code, not only a user tap, can open its edit
 * dialog.
 */
package com.dorbeno.ui.widgets;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class ClickableEditTextPreference extends EditTextPreference {

    public ClickableEditTextPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClickableEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableEditTextPreference(Context context) {
        super(context);
    }

    /**
     * Final, so subclasses can't change it; calls the inherited onClick, which for a dialog
     * preference opens the dialog.
     */
    public final void triggerClick(){
    	onClick();
    }
}
