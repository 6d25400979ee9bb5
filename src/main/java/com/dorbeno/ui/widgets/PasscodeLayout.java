/*
 * Builds a passcode entry form from the current policy: a passcode field, a confirmation field, a
 * status icon for each, a submit button and a rules link. Each constructor inflates the layout
 * and, outside the layout editor, calls loadPolicy before initViews, because the policy's
 * numeric-only flag decides which pair of fields is shown. loadPolicy turns the policy counts into
 * validators and into fields that the rules dialog reads. initViews wires the text watchers,
 * keyboard actions, focus listener and click listener. The static validateReentered enables submit
 * only when both entries match and the rules dialog has been marked shown through markInfoShown.
 */
package com.dorbeno.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeno.api.PolicyProperties;
import com.dorbeno.mgmt.DrawableIds;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.ui.validators.DigitValidator;
import com.dorbeno.ui.validators.LengthValidator;
import com.dorbeno.ui.validators.LowercaseValidator;
import com.dorbeno.ui.validators.SpecialCharValidator;
import com.dorbeno.ui.validators.UppercaseValidator;
import com.dorbeno.util.CsLogger;

import java.util.ArrayList;

public class PasscodeLayout extends LinearLayout {


    Context context;
    public EditText passcodeField;
    public EditText confirmField;
    public Button submitButton;
    /**
     * Minimum length and minimum count for each character class. They stay 0 when no policy is
     * loaded, and the class counts also stay 0 for numeric-only policies. The rules dialog lists a
     * class only when its count is above 0.
     */
    int passcodeLength;
    int requireNumber;
    int requireLowercase;
    int requireUppercase;
    int requireSpecial;
    boolean infoShown;      //helps track when to show dialog if user just focuses on confirmField
    ImageView enterIcon;
    ImageView reenterIcon;
    /**
     * Holds the LengthValidator first, then one validator for each character class with a positive
     * count. It stays null when no policy was loaded.
     */
    ArrayList validators;
	private boolean numericOnly;
	private TextView helpLink;

    public PasscodeLayout(Context context) {
        super(context);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds2.passcode_layout, this);

        loadPolicy();
        initViews();
    }


    public PasscodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds2.passcode_layout, this);
        // In the layout editor neither the policy nor the views are set up, so every view
        // reference stays null.
        if (!isInEditMode()) {
            loadPolicy();
            initViews();}
    }

    private void initViews() {
        // The numeric or text variant of each field is shown and the other is hidden with
        // INVISIBLE, which keeps its space in the layout. With numericOnly true, passcode_numeric
        // and reenter_passcode_numeric are the fields in use.
        passcodeField = (EditText)findViewById(numericOnly ?ViewIds.passcode_numeric: ViewIds.passcode_text);
        passcodeField.setVisibility(View.VISIBLE);
        findViewById(numericOnly ?ViewIds.passcode_text: ViewIds.passcode_numeric).setVisibility(View.INVISIBLE);
        confirmField = (EditText)findViewById(numericOnly ?ViewIds.reenter_passcode_numeric: ViewIds.reenter_passcode_text);
        confirmField.setVisibility(View.VISIBLE);
        findViewById(numericOnly ?ViewIds.reenter_passcode_text: ViewIds.reenter_passcode_numeric).setVisibility(View.INVISIBLE);
        submitButton = (Button)findViewById(ViewIds.passcode_submit);
        helpLink = (TextView)findViewById(ViewIds.passcode_rules_link);
        enterIcon = (ImageView)findViewById(ViewIds.passcode_status);
        reenterIcon = (ImageView)findViewById(ViewIds.reenter_passcode_status);
        passcodeField.addTextChangedListener(new PasscodeValidationWatcher(this, (byte) 0));
        //advance from first field to second one when pressing next
        passcodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    confirmField.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        confirmField.addTextChangedListener(new PasscodeTextWatcher(this, (byte) 0));
        confirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The send action is consumed even when submit is disabled, so the keyboard takes
                // no further action in that case.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (submitButton.isEnabled()) {
                        submitButton.performClick();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        confirmField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Until infoShown is set through markInfoShown, every time the confirmation field
                // gains focus the rules dialog opens and focus goes back to the passcode field.
                // This listener never sets the flag itself.
                if (!infoShown && hasFocus) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(StringIds2.passcode_rules_title);
                    
                    StringBuilder message = new StringBuilder();

                    // The length line is always added, then one line for each class count above 0.
                    // With length 8, one uppercase and two digits required, the message has three
                    // lines; the special-character line also appends the list of allowed
                    // characters.
                    message.append(String.format(context.getResources().getString(StringIds2.passcode_rule_length), passcodeLength));
                    if (requireLowercase > 0) {
                        message.append("\n");
                        message.append(String.format(context.getResources().getString(StringIds2.passcode_rule_lowercase), requireLowercase));
                    }
                    if (requireUppercase>0) {
                        message.append("\n");
                        message.append(String.format(context.getResources().getString(StringIds2.passcode_rule_uppercase), requireUppercase));
                    }
                    if (requireNumber > 0) {
                        message.append("\n");
                        message.append(String.format(context.getResources().getString(StringIds2.passcode_rule_number), requireNumber));
                    }
                    if (requireSpecial > 0) {
                        message.append("\n");
                        message.append(String.format(context.getResources().getString(StringIds2.passcode_rule_special), requireSpecial) + " " + context.getResources().getString(StringIds2.passcode_rule_special_chars));
                    }

                    
                    builder.setMessage(message.toString())
                    .setPositiveButton(StringIds2.ok, null);
                    
                    builder.show();

                    passcodeField.requestFocus();
                    return;
                }
            }
        });

        // Shows the same rules dialog as the focus listener, at any time, without moving focus or
        // changing infoShown.
        helpLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                
                builder.setTitle(StringIds2.passcode_rules_title);
                
                StringBuilder message = new StringBuilder();

                message.append(String.format(context.getResources().getString(StringIds2.passcode_rule_length), passcodeLength));
                if (requireLowercase > 0) {
                    message.append("\n");
                    message.append(String.format(context.getResources().getString(StringIds2.passcode_rule_lowercase), requireLowercase));
                }
                if (requireUppercase>0) {
                    message.append("\n");
                    message.append(String.format(context.getResources().getString(StringIds2.passcode_rule_uppercase), requireUppercase));
                }
                if (requireNumber > 0) {
                    message.append("\n");
                    message.append(String.format(context.getResources().getString(StringIds2.passcode_rule_number), requireNumber));
                }
                if (requireSpecial > 0) {
                    message.append("\n");
                    message.append(String.format(context.getResources().getString(StringIds2.passcode_rule_special), requireSpecial) + " " + context.getResources().getString(StringIds2.passcode_rule_special_chars));
                }

                
                builder.setMessage(message.toString())
                .setPositiveButton(StringIds2.ok, null);

                builder.show();

            }
        });
        passcodeField.requestFocus();
    }

	public final void loadPolicy() {
		PolicyProperties properties = PolicyClient.getInstance().getProperties();
        // Without policy properties only a toast is shown: validators stays null, every count
        // stays 0 and numericOnly stays false, so the text variants of the fields are used.
        if (properties == null) {
        	Toast.makeText(context, context.getResources().getText(StringIds2.policy_not_available), Toast.LENGTH_SHORT).show();
        } else {
	        this.validators = new ArrayList();
	        passcodeLength = properties.passcode_length;
	        validators.add(new LengthValidator(passcodeLength));
	        numericOnly = properties.numeric_only;
	        // A numeric-only policy keeps just the length rule; the character-class counts are not
	        // read.
	        if (!numericOnly) {
	            requireNumber = Integer.valueOf(properties.require_number);
	            if (Integer.valueOf(properties.require_number) > 0) {
	                validators.add(new DigitValidator(requireNumber));
	            }
	            requireLowercase = Integer.valueOf(properties.require_lowercase);
	            if (requireLowercase > 0) {
	                validators.add(new LowercaseValidator(requireLowercase));
	            }
	            requireUppercase = Integer.valueOf(properties.require_uppercase);
	            if (requireUppercase > 0) {
	                validators.add(new UppercaseValidator(Integer.valueOf(properties.require_uppercase)));
	            }
	            requireSpecial = Integer.valueOf(properties.require_special);
	            if (Integer.valueOf(properties.require_special) > 0) {
	                validators.add(new SpecialCharValidator(requireSpecial));
	            }
	        }
        }
	}

    // Compares the text of the confirmation field with the given passcode and updates its icon and the submit button
    static void validateReentered(PasscodeLayout layout, String passcode) {
        String reentered = layout.confirmField.getText().toString();
        if (reentered != null && passcode != null) {
            // A confirmation that is still a prefix of the passcode counts as unfinished rather
            // than wrong. With passcode "ab12", the entry "ab" hides the icon and disables submit,
            // "ab12" shows the valid icon, and "ax" shows the invalid icon and disables submit.
            if (passcode.startsWith(reentered)) {
                // Two empty strings pass the prefix test but fail here, so an empty passcode hides
                // the icon and disables submit.
                if (passcode.equals(reentered) && !TextUtils.isEmpty(passcode)) {
                    layout.reenterIcon.setVisibility(View.VISIBLE);
                    CsLogger.logVerbose("PasscodeLayout", "reentered password is valid");
                    layout.reenterIcon.setImageDrawable(layout.getResources().getDrawable(DrawableIds.passcode_valid));
                    // A match enables submit only once infoShown is set; otherwise the button is
                    // left as it is.
                    if (layout.infoShown) {
                        layout.submitButton.setEnabled(true);
                    }
                } else {
                    layout.reenterIcon.setVisibility(View.GONE);
                    layout.submitButton.setEnabled(false);
                }
            } else {
                CsLogger.logVerbose("PasscodeLayout", "reentered password is NOT valid");
                layout.reenterIcon.setVisibility(View.VISIBLE);
                layout.reenterIcon.setImageDrawable(layout.getResources().getDrawable(DrawableIds.passcode_invalid));
                layout.submitButton.setEnabled(false);
            }
        } else {
            layout.reenterIcon.setVisibility(View.GONE);
            layout.submitButton.setEnabled(false);
        }
    }

    static boolean markInfoShown(PasscodeLayout layout) {
        layout.infoShown = true;
        // Always returns true after setting the flag.
        return true;
    }
}
