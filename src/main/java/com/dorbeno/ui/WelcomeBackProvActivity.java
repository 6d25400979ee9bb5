package com.dorbeno.ui;

import android.os.Bundle;

/**
 * The provisioning intro for a returning user with pending installs. created keeps routing from
 * choosing it again until RegistrationManager resets it.
 */
public class WelcomeBackProvActivity extends ProvisioningIntroActivity {

    public static boolean created = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }
}
