/*
 * Builds an extra's key by prefixing its name. For example, get("id") gives
 * "com.zalralor.extras.id".
 */
package com.zalralor.constants;

/**
 * Keys that intent extras travel under between the app's screens.
 */
public final class IntentExtras {
    private IntentExtras() {
    }

    public static String get(String name) {
        return "com.zalralor.extras." + name;
    }
}
