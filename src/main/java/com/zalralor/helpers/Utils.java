/*
 * Holds a null-or-empty check for strings.
 */
package com.zalralor.helpers;

public final class Utils {
    private Utils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
