package com.altero.pugpigbolt.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;

public class JSONUtils
{
    /**
     * An empty object for null or invalid input.
     */
    public static JSONObject parse(String json)
    {
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException ignored) {
            }
        }
        return new JSONObject();
    }

    /**
     * An empty array for null or invalid input.
     */
    public static JSONArray parseArray(String json)
    {
        if (json != null) {
            try {
                return new JSONArray(json);
            } catch (JSONException ignored) {
            }
        }
        return new JSONArray();
    }

    public static void put(JSONObject obj, String key, Object value)
    {
        try {
            obj.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * An empty object when obj is null or has no object under key.
     */
    public static JSONObject optJSONObject(JSONObject obj, String key)
    {
        JSONObject value = obj != null ? obj.optJSONObject(key) : null;
        return value != null ? value : new JSONObject();
    }

    /**
     * An empty array when obj is null or has no array under key.
     */
    public static JSONArray optJSONArray(JSONObject obj, String key)
    {
        JSONArray value = obj != null ? obj.optJSONArray(key) : null;
        return value != null ? value : new JSONArray();
    }

    /**
     * The string under key, or fallback when it is missing, null or not a string.
     */
    public static String string(JSONObject obj, String key, String fallback)
    {
        Object value = obj != null ? obj.opt(key) : null;
        return value instanceof String ? (String) value : fallback;
    }

    public static ArrayList<String> getStringArrayList(JSONArray array)
    {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    /**
     * Unwraps a JSON string literal ("\"abc\"" gives abc); anything else comes back unchanged.
     */
    public static String unstringifyRawString(String jsonStringified)
    {
        if (jsonStringified == null || !jsonStringified.trim().startsWith("\"")) {
            return jsonStringified;
        }
        try {
            Object value = new JSONTokener(jsonStringified).nextValue();
            if (value instanceof String) {
                return (String) value;
            }
        } catch (JSONException ignored) {
        }
        return jsonStringified;
    }
}
