/*
 * A HashMap of string fields with a named getter. getValue gives null for an absent field.
 */
package com.zalralor.models;

import java.util.HashMap;

/**
 * One row of named string values, such as a track of the playlist.
 */
public class DataRow extends HashMap<String, String> {
    public String getValue(String name) {
        return get(name);
    }
}
