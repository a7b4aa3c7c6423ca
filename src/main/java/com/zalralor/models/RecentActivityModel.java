/*
 * Converts a whole JSON feed into plain HashMap, ArrayList and String values, so the model can be
 * serialized. Lists are looked up by name from the top level.
 */
package com.zalralor.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The recent-activity feed: lists of items by name ("users", "official"), each item made of
 * HashMap, ArrayList and String values.
 */
public class RecentActivityModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final HashMap<String, Object> lists;

    @SuppressWarnings("unchecked")
    public RecentActivityModel(JSONObject feed) throws JSONException {
        // A JSON object always converts to a HashMap, so this cast holds for any feed.
        lists = (HashMap<String, Object>) convert(feed);
    }

    /** The named list, empty where the feed has none. */
    @SuppressWarnings("unchecked")
    public ArrayList<HashMap<String, Object>> getRecentActivity(String name) {
        Object list = lists.get(name);
        // A missing name, or one whose value is not a JSON array, gives a new empty list that is
        // not stored in the model.
        return list instanceof ArrayList ? (ArrayList<HashMap<String, Object>>) list
                : new ArrayList<HashMap<String, Object>>();
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        // Scalars become strings, such as 3 to "3" and true to "true". JSON null becomes a Java
        // null.
        return value == JSONObject.NULL ? null : String.valueOf(value);
    }
}
