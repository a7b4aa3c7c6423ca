/*
 * Keeps one context in a static field, set from outside through set.
 */
package com.zalralor.helpers;

import android.content.Context;

/**
 * Holds the application context for the app's helpers.
 */
public final class AppContext {
    private static Context context;

    private AppContext() {
    }

    public static void set(Context appContext) {
        context = appContext;
    }
}
