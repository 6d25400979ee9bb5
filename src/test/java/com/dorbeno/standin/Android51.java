package com.dorbeno.standin;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Not a test: as Android 5.1 does for an app targeting API 20 (the manifest), implicit service intents bind. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class Android51 extends ShadowContextImpl {
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
    }
}
