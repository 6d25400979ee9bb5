package com.dorbeno.sandbox;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorbeno.util.CsUtils;
import com.dorbeno.util.ProviderPrefs;

/**
 * Stand-in for the sign-in screen of the sandbox app (dorbeno.intent.LOGIN and UNLOCK), which is not
 * in this tree: the workspace passcode entered is checked against the hash the management app
 * keeps (user_passcode, read through its prefs provider); on a match the sandbox takes the space key
 * (password), is unlocked and opens what the caller asked for (origPendingIntent).
 */
public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText passcode = new EditText(this);
        passcode.setId(android.R.id.edit);
        passcode.setHint("Workspace passcode");
        passcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button unlock = new Button(this);
        unlock.setId(android.R.id.button1);
        unlock.setText("Unlock");
        unlock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProviderPrefs prefs = new ProviderPrefs(AuthActivity.this);
                String entered = passcode.getText().toString();
                if (entered.length() == 0 || !CsUtils.isSameEntry(entered, prefs.getString("user_passcode", null))) {
                    passcode.setError("Wrong passcode");
                    return;
                }
                SandboxProvider.setKey(AuthActivity.this, prefs.getString("password", null));
                SandboxProvider.state(AuthActivity.this).edit().putString("lock", "unlocked").commit();
                PendingIntent next = getIntent().getParcelableExtra("origPendingIntent");
                try {
                    if (next != null) {
                        next.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // the caller is gone: the workspace is unlocked all the same
                }
                finish();
            }
        });
        layout.addView(passcode);
        layout.addView(unlock);
        setContentView(layout);
    }
}
