/*
 * Drives the passcode screens through UiFixture, with a final DevicePolicy set first. Each test
 * types into the screen's fields and checks which views show or are enabled. Where a screen
 * submits, a MsgRouter listener catches the SetPasscodeMessage it sends, and a PasscodeSaved sent
 * through MsgHandler answers it. After that answer the screen is expected to finish and start the
 * next one. UiFixture.idle runs the queued work between steps.
 */
package com.dorbeno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.Msg;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.R;
import com.dorbeno.util.CsUtils;

import dorbeno.api.ui.PasscodeSaved;
import dorbeno.api.ui.SetPasscodeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = UiFixture.App.class)
public class PasscodeTest {

    /**
     * Closes what UiFixture opened, so screens from one test do not carry into the next.
     */
    @After
    public void close() {
        UiFixture.close();
    }

    @Test
    public void aPasscodeMeetingThePolicyRulesIsSentAndSavedThenTheFlowGoesOn() {
        DevicePolicy policy = new DevicePolicy();
        policy.properties.passcode_length = 6;
        policy.properties.require_number = 1;
        policy.properties.require_lowercase = 1;
        policy.properties.require_uppercase = 1;
        policy.properties.require_special = 1;
        UiFixture.finalPolicy(policy);
        Activity screen = UiFixture.open(PasscodeActivity.class, new Intent(UiFixture.app(), PasscodeActivity.class));
        EditText passcode = (EditText) screen.findViewById(R.id.passcode_text);
        EditText confirm = (EditText) screen.findViewById(R.id.reenter_passcode_text);
        View valid = screen.findViewById(R.id.passcode_status);
        View submit = screen.findViewById(R.id.passcode_submit);

        // each lacks one rule: length, digit, lowercase, uppercase, special character
        for (String weak : new String[] { "Ab1!x", "Abcdef!", "ABCDE1!", "abcde1!", "Abcde12" }) {
            passcode.setText(weak);
            assertEquals(weak, View.GONE, valid.getVisibility());
        }
        // Seven characters with one of each kind, so the status view shows; "Ab1!x" above failed
        // on length alone, at 5 characters.
        passcode.setText("Abcde1!");
        assertEquals(View.VISIBLE, valid.getVisibility());
        // A confirmation that differs in the last character keeps submit disabled, even though the
        // first field is valid.
        confirm.setText("Abcde1?");
        assertFalse(submit.isEnabled());
        confirm.setText("Abcde1!");
        assertTrue(submit.isEnabled());

        final List<Msg> sent = new ArrayList<Msg>();
        // Registered before the click so the message the submit sends is caught; UiFixture.idle
        // then lets it arrive.
        new MsgRouter(UiFixture.app()).register(SetPasscodeMessage.class, new MsgListener() {
            public void onMessage(Msg msg) {
                sent.add(msg);
            }
        });
        submit.performClick();
        UiFixture.idle();
        assertEquals("Abcde1!", ((SetPasscodeMessage) sent.get(0)).password);

        MsgHandler.send(UiFixture.app(), new PasscodeSaved());   // the server's answer, as DorbenoServerService relays it
        UiFixture.idle();
        // The answer is expected to finish the screen and start the next one in the flow.
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getNextStartedActivity() != null);
    }

    @Test
    public void aNumericOnlyPolicyTakesDigitsOfTheRequiredLength() {
        DevicePolicy policy = new DevicePolicy();
        policy.properties.passcode_length = 4;
        policy.properties.numeric_only = true;
        policy.properties.require_uppercase = 1;   // not applied to digits
        UiFixture.finalPolicy(policy);
        Activity screen = UiFixture.open(PasscodeActivity.class, new Intent(UiFixture.app(), PasscodeActivity.class));
        // With numeric_only set, the numeric field is the one shown and checked, not
        // passcode_text.
        EditText passcode = (EditText) screen.findViewById(R.id.passcode_numeric);
        assertTrue(passcode.isShown());

        // Three digits fall short of the length 4, so the status stays GONE; four digits pass even
        // with require_uppercase set.
        passcode.setText("123");
        assertEquals(View.GONE, screen.findViewById(R.id.passcode_status).getVisibility());
        passcode.setText("1234");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.passcode_status).getVisibility());
    }

    @Test
    public void resettingThePasscodeChecksTheCurrentOneFirst() {
        // The default policy adds no rules, so the check of the current passcode is what this test
        // exercises.
        UiFixture.finalPolicy(new DevicePolicy());
        Prefs.setUserPasscode(CsUtils.resolveName("Abcde1!"));   // stored as DorbenoServerService stores it
        Activity screen = UiFixture.open(ResetPasscodeActivity.class, new Intent(UiFixture.app(), ResetPasscodeActivity.class));
        EditText current = (EditText) screen.findViewById(R.id.aS);

        // Differs from the stored "Abcde1!" in the last character: after the click R.id.S is
        // expected to show, and no passcode_layout is in the view tree.
        current.setText("Abcde1?");
        screen.findViewById(R.id.bR).performClick();
        UiFixture.idle();
        assertTrue(screen.findViewById(R.id.S).isShown());
        assertNull(screen.findViewById(R.id.passcode_layout));

        // The matching passcode brings up passcode_layout for entering the new one.
        current.setText("Abcde1!");
        screen.findViewById(R.id.bR).performClick();
        UiFixture.idle();
        assertTrue(screen.findViewById(R.id.passcode_layout).isShown());
    }

    @Test
    public void aForgottenPasscodeIsReplacedWithTheMailedPinThenTheCallerGoesOn() {
        UiFixture.finalPolicy(new DevicePolicy());
        // The caller is handed over as intentExtra, and the screen is expected to start it once
        // the passcode is saved.
        PendingIntent caller = PendingIntent.getActivity(UiFixture.app(), 0, new Intent(UiFixture.app(), DelegateActivity2.class),
                PendingIntent.FLAG_IMMUTABLE);
        Activity screen = UiFixture.open(ForgotPasscodeActivity.class,
                new Intent(UiFixture.app(), ForgotPasscodeActivity.class).putExtra("intentExtra", caller));
        ((EditText) screen.findViewById(R.id.bf)).setText("8642");
        // Submits the pin typed into R.id.bf; after idling, the screen shows passcode_text and
        // reenter_passcode_text for the new passcode.
        screen.findViewById(R.id.aa).performClick();
        UiFixture.idle();
        ((EditText) screen.findViewById(R.id.passcode_text)).setText("abcd");
        ((EditText) screen.findViewById(R.id.reenter_passcode_text)).setText("abcd");
        final List<Msg> sent = new ArrayList<Msg>();
        new MsgRouter(UiFixture.app()).register(SetPasscodeMessage.class, new MsgListener() {
            public void onMessage(Msg msg) {
                sent.add(msg);
            }
        });
        screen.findViewById(R.id.passcode_submit).performClick();
        UiFixture.idle();
        // The message is expected to carry the pin that was typed, 8642, as its pincode.
        assertEquals("8642", ((SetPasscodeMessage) sent.get(0)).pincode);

        MsgHandler.send(UiFixture.app(), new PasscodeSaved());
        UiFixture.idle();
        assertTrue(screen.isFinishing());
        // getNextStartedActivity removes what it returns, so the following call sees only later
        // starts.
        assertEquals(DelegateActivity2.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());   // the caller only, no second screen
    }
}
