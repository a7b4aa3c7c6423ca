/*
 * Replaces Robolectric's check on service intents inside its ContextImpl shadow. An implicit
 * intent, with neither component nor package, only logs a warning when the app targets an SDK
 * below 21. Every other intent, and every app targeting 21 or above, gets the stock check.
 */
package com.zalralor.widget;

import android.content.Intent;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stands in for what a device does: an implicit service intent only warns for an app that targets
 * an SDK below 21, where stock Robolectric refuses it for every app.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceContext extends ShadowContextImpl {
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        // SDK 21 is the level from which Android rejects implicit service intents. Below it,
        // Android only warns, which is what this branch reproduces.
        if (service.getComponent() == null && service.getPackage() == null
                && RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < 21) {
            Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
            return;
        }
        super.validateServiceIntent(service);
    }
}
