/*
 * Sends error and debug messages to Android's log under a caller's tag.
 */
package com.zalralor.helpers;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void loge(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logd(String tag, String message) {
        Log.d(tag, message);
    }
}
