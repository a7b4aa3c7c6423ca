/*
 * Reads config.json from assets once, on the first getConfig call, and keeps it for the process.
 * Urls are built by joining the "server" value with a path. The "controllers" and
 * "detailControllers" objects are turned into string tables. The detail table is static and is
 * filled as the one instance is built.
 */
package com.zalralor.helpers;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Scanner;

/**
 * The app's config, read once from the asset config.json: the server's address, the feed's path,
 * the sections with their data paths, and which screen each moro:// controller opens.
 */
public class ConfigurationManager {
    /** Detail controllers to the names of the screens that show one item. */
    public static final Hashtable<String, String> detailControllersToActivities = new Hashtable<String, String>();
    private static ConfigurationManager config;
    private final JSONObject json;

    private ConfigurationManager(JSONObject json) {
        this.json = json;
        // Filled during the first construction, so the table is empty until getConfig has run
        // once.
        detailControllersToActivities.putAll(toTable("detailControllers"));
    }

    public static synchronized ConfigurationManager getConfig(Context context) {
        if (config == null) {
            try {
                InputStream in = context.getAssets().open("config.json");
                // The "\\A" delimiter reads the whole asset as one string. If anything fails,
                // config stays null, and each later call tries again and throws again.
                config = new ConfigurationManager(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
                in.close();
            } catch (Exception e) {
                throw new IllegalStateException("config.json can't be read", e);
            }
        }
        return config;
    }

    public boolean hasSection(String name) {
        // Requires a "sections" object in config.json, because optJSONObject gives null when the
        // key is absent.
        return json.optJSONObject("sections").has(name);
    }

    public String getRecentActivityUrl() {
        // The two values are joined with no separator, so "server" must already end where the path
        // begins. A missing key contributes "".
        return json.optString("server") + json.optString("recentActivity");
    }

    /** The address of a section's data, such as the music section's playlist. */
    public String getSectionUrl(String name) {
        return json.optString("server") + json.optJSONObject("sections").optString(name);
    }

    /** Section controllers to section names. */
    public Hashtable<String, String> getControllerToSectionMap() {
        return toTable("controllers");
    }

    private Hashtable<String, String> toTable(String name) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        JSONObject map = json.optJSONObject(name);
        // Every value is stored through optString, so numbers and booleans become their string
        // form. A missing object fails when keys is called on null.
        for (Iterator<String> keys = map.keys(); keys.hasNext();) {
            String key = keys.next();
            table.put(key, map.optString(key));
        }
        return table;
    }
}
