/*
 * Keeps the saved and read lists as JSON text in the app's shared preferences, and loads or
 * rewrites the whole array on every call. Public methods hold the class lock while they read or
 * change a list, so a check and its following write happen together within this process. Changes
 * broadcast SavedTimelineUpdated or StoryMarkedRead after the lock is released. Stories are
 * identified by x_id throughout, so the same story id in two feeds counts as two stories.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.util.IRunnableWith;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved and read stories, kept in the app's preferences: saved stories as a JSON array of story
 * JSON (newest first), read stories as a JSON array of story x_ids.
 */
public class StoryManager {
    private static final String SAVED_FEED_ID = "saved";
    private static final String SAVED_KEY = "StoryManager.saved";
    private static final String READ_KEY = "StoryManager.read";

    public static String getSavedFeedId() {
        return SAVED_FEED_ID;
    }

    private static JSONArray load(String key) {
        try {
            // A missing key reads as an empty array, and so does text that is not a JSON array, so
            // the next store replaces a damaged value.
            return new JSONArray(App.getSharedPreferences().getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void store(String key, JSONArray array) {
        // apply writes to disk asynchronously, but later reads through the same preferences
        // already see the new value.
        App.getSharedPreferences().edit().putString(key, array.toString()).apply();
    }

    private static int indexOfSaved(JSONArray saved, String xId) {
        for (int i = 0; i < saved.length(); i++) {
            JSONObject json = saved.optJSONObject(i);
            // Entries are matched by x_id, which addToSaved writes into every copy it stores.
            if (json != null && new Story(json).getXId().equals(xId)) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized boolean isSaved(String xId) {
        return indexOfSaved(load(SAVED_KEY), xId) >= 0;
    }

    public static void addToSaved(Story story, Integer index) {
        addToSaved(story, index, null);
    }

    /**
     * Saves a copy of the story's JSON; jsonEditor may change that copy before it is stored.
     * index is the story's position in the pager, kept as "saved_index".
     */
    public static void addToSaved(Story story, Integer index, IRunnableWith<JSONObject> jsonEditor) {
        synchronized (StoryManager.class) {
            JSONArray saved = load(SAVED_KEY);
            // Saving a story that is already saved does nothing and sends no broadcast.
            if (indexOfSaved(saved, story.getXId()) >= 0) {
                return;
            }
            JSONObject json;
            try {
                json = new JSONObject(story.toString());
                // x_id is written into the copy so that it is kept even when the story's JSON
                // lacked it.
                json.put("x_id", story.getXId());
                if (index != null) {
                    json.put("saved_index", index.intValue());
                }
            } catch (JSONException e) {
                return;
            }
            if (jsonEditor != null) {
                // The editor runs after x_id and saved_index are set, so it can still change them.
                jsonEditor.run(json);
            }
            // The new story goes first: for example, saving C onto [B, A] stores [C, B, A].
            JSONArray updated = new JSONArray().put(json);
            for (int i = 0; i < saved.length(); i++) {
                updated.put(saved.opt(i));
            }
            store(SAVED_KEY, updated);
        }
        App.getLog().d("Saved story %s", story.getXId());
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
    }

    public static void removeFromSaved(Story story, Integer index) {
        synchronized (StoryManager.class) {
            JSONArray saved = load(SAVED_KEY);
            int position = indexOfSaved(saved, story.getXId());
            if (position < 0) {
                return;
            }
            saved.remove(position);
            store(SAVED_KEY, saved);
        }
        App.getLog().d("Removed saved story %s", story.getXId());
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
    }

    public static synchronized boolean hasReadStory(Story story) {
        JSONArray read = load(READ_KEY);
        for (int i = 0; i < read.length(); i++) {
            if (story.getXId().equals(read.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public static void setStoryRead(Story story) {
        synchronized (StoryManager.class) {
            // hasReadStory takes the class lock again while it is already held here, which Java
            // monitors allow.
            if (hasReadStory(story)) {
                return;
            }
            // Read ids only accumulate; nothing in this class removes them.
            store(READ_KEY, load(READ_KEY).put(story.getXId()));
        }
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.StoryMarkedRead, null);
    }

    /** The saved stories as timeline stories, each marked "saved": true. */
    public static synchronized JSONArray getMarkedUpSavedStories() {
        JSONArray saved = load(SAVED_KEY);
        for (int i = 0; i < saved.length(); i++) {
            JSONObject json = saved.optJSONObject(i);
            if (json != null) {
                try {
                    // The flag is set only on freshly loaded copies, so it is never written back
                    // to the preferences.
                    json.put("saved", true);
                } catch (JSONException ignored) {
                }
            }
        }
        return saved;
    }

    /** JSON array text of the x_ids of the saved stories. */
    public static synchronized String getSavedStoriesForTimelineBridge() {
        JSONArray saved = load(SAVED_KEY);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject json = saved.optJSONObject(i);
            if (json != null) {
                // Uses getXId so that an entry lacking x_id still gets one built from feed_id and
                // id.
                ids.put(new Story(json).getXId());
            }
        }
        return ids.toString();
    }

    /** JSON array text of the x_ids of the read stories. */
    public static synchronized String getReadArrayString() {
        return load(READ_KEY).toString();
    }
}
