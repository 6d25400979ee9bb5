/*
 * Drives the registration screen through UiFixture. Each test opens RegistrationActivity on the
 * fixture application, types into its key and email fields, and checks how the screen formats or
 * rejects that input.
 */
package com.dorbeno.ui.frag;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbeno.mgmt.R;
import com.dorbeno.ui.RegistrationActivity;
import com.dorbeno.ui.UiFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = UiFixture.App.class)
public class RegistrationFragmentTest {

    @After
    public void close() {
        // Pauses, stops and destroys every screen opened since the App started, then stops the
        // fixture's executor. Without this, a screen or its background task would still be running
        // when the next test begins.
        UiFixture.close();
    }

    @Test
    public void theKeyIsGroupedByFourAndADeletedDashTakesTheCharacterBeforeIt() {
        Activity screen = UiFixture.open(RegistrationActivity.class, new Intent(UiFixture.app(), RegistrationActivity.class));
        EditText key = (EditText) screen.findViewById(R.id.registration_key_field);
        // Inserting one character at a time at the cursor imitates typing, so the key field's
        // formatting runs after each keystroke. Eight characters come back as "5abc-defg-", with a
        // dash after each group of four, including after the last group.
        for (char c : "5abcdefg".toCharArray()) {
            key.getText().insert(key.getSelectionStart(), String.valueOf(c));
        }
        assertEquals("5abc-defg-", key.getText().toString());
        // Deleting only index 9, the trailing dash, is expected to also remove the 'g' before it.
        // That leaves "5abc-def" with the cursor at its end, position 8.
        key.getText().delete(9, 10);
        assertEquals("5abc-def", key.getText().toString());
        assertEquals(8, key.getSelectionStart());
    }

    @Test
    public void aWrongEmailOrKeyIsShownAsItsError() {
        Activity screen = UiFixture.open(RegistrationActivity.class, new Intent(UiFixture.app(), RegistrationActivity.class));
        EditText key = (EditText) screen.findViewById(R.id.registration_key_field);
        EditText email = (EditText) screen.findViewById(R.id.registration_email_field);
        TextView error = (TextView) screen.findViewById(R.id.registration_error_text);
        key.setText("5ABC-DEFG");
        // "user@" has nothing after the @, so the error view must show the invalid-email text.
        email.setText("user@");
        screen.findViewById(R.id.registration_submit_button).performClick();
        assertEquals(screen.getString(R.string.registration_invalid_email), error.getText().toString());

        // The email is now well formed but the key is seven characters. The error expected is the
        // wrong-key text, not the email one.
        key.setText("5ABC-DEF");
        email.setText("user@example.com");
        screen.findViewById(R.id.registration_submit_button).performClick();
        assertEquals(screen.getString(R.string.registration_wrong_reg_key), error.getText().toString());
    }
}
