/*
 * Reads and writes values on a static SharedPreferences, which must be assigned before any method
 * runs. Writes go into one editor that is created on first use, shared by every setObject call,
 * and committed synchronously and then dropped by synchronize. Reads go straight to settings, so
 * they see only committed values.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Key/value store on the app's settings preferences. Changes made with setObject are written by
 * synchronize(). A Dictionary is stored as a JSON object whose values are arrays, and reads back
 * with each value as an ArrayList.
 */
public class UserDefaults
{
    /**
     * Static and public so it is set from outside; editor() and every read throw
     * NullPointerException while it is null.
     */
    public static SharedPreferences settings;

    private SharedPreferences.Editor editor;

    private SharedPreferences.Editor editor()
    {
        // One editor gathers every change until synchronize, so several setObject calls are
        // written together by a single commit.
        if (editor == null) {
            editor = settings.edit();
        }
        return editor;
    }

    public Dictionary dictionaryForKey(String key)
    {
        String stored = settings.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Dictionary dictionary = new Dictionary();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                // optJSONArray gives null for a value that is not an array, so a scalar still
                // reads back as a one-element list; for example {"a":5} gives a = [5].
                JSONArray values = json.optJSONArray(name);
                ArrayList<Object> list = new ArrayList<>();
                if (values != null) {
                    for (int i = 0; i < values.length(); i++) {
                        list.add(values.get(i));
                    }
                } else {
                    list.add(json.get(name));
                }
                dictionary.setObject(list, name);
            }
            return dictionary;
        } catch (JSONException e) {
            // A stored string that is not a JSON object, such as a plain value saved by setObject,
            // reads back as null instead of throwing.
            return null;
        }
    }

    public String stringForKey(String key)
    {
        return settings.getString(key, null);
    }

    public void setObject(Object value, String key)
    {
        if (value == null) {
            // Null removes the key at the next synchronize.
            editor().remove(key);
        } else if (value instanceof Dictionary) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : ((Dictionary) value).map.entrySet()) {
                Object item = entry.getValue();
                // A Collection becomes an array element by element; anything else, even an array
                // or a map, is wrapped as a single element, so "x" is stored as ["x"].
                JSONArray values = item instanceof Collection ? new JSONArray((Collection<?>) item) : new JSONArray().put(item);
                // A put that fails, for instance for a null key, drops only that entry, and the
                // rest are still stored.
                try {
                    json.put(entry.getKey(), values);
                } catch (JSONException ignored) {
                }
            }
            editor().putString(key, json.toString());
        } else {
            editor().putString(key, value.toString());
        }
    }

    public void synchronize()
    {
        if (editor != null) {
            // commit writes on the calling thread before returning; clearing the field makes the
            // next setObject start a fresh batch.
            editor.commit();
            editor = null;
        }
    }
}
