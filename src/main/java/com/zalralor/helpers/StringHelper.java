/*
 * Small string helpers for removing spaces, splitting by a regular expression, and joining.
 */
package com.zalralor.helpers;

public final class StringHelper {
    private StringHelper() {
    }

    public static String removeSpaces(String text) {
        return text.replace(" ", "");
    }

    /**
     * Splits text around each match of the regular expression.
     */
    public static String[] explode(String text, String regex) {
        // Because String.split is used, trailing empty strings are dropped. For example, "a,b,,"
        // split by "," gives ["a", "b"].
        return text.split(regex);
    }

    /**
     * Joins the parts in order with no separator. A null part is appended as "null".
     */
    public static String build(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
