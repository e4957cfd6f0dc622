/*
 * Wraps one object from a catalogue's "feeds" array, parsing some fields up front and reading
 * others from the raw entry on each call. Inside its package the constructor is reached through
 * feedsFromJSON or feedFromBundleString; toBundleString and feedFromBundleString round-trip an
 * instance through a string. The static methods keep per-feed viewed flags and per-group feed
 * orders in the app's SharedPreferences. refreshSettingsFeedOrder reconciles those stored orders
 * with the catalogue feed's current synchronous state, and FeedTheme turns the entry's "theme"
 * object into colours that fall back to the app theme.
 */
package com.altero.pugpigbolt.domain;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.altero.pugpigbolt.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One feed (timeline or edition) of the catalogue feed. Built from an entry of the catalogue's
 * "feeds" array; relative URLs in the entry resolve against the catalogue URL.
 */
public final class FeedReference {
    /**
     * Each prefix is followed by a feed id (viewed) or a timeline group (order, seen);
     * refreshSettingsFeedOrder finds stored orders by scanning every preference key for
     * ORDER_PREFIX.
     */
    private static final String VIEWED_PREFIX = "FeedReference.viewed.";
    private static final String ORDER_PREFIX = "FeedReference.order.";
    private static final String SEEN_PREFIX = "FeedReference.seen.";

    public final String identifier;
    public final String title;
    public final boolean isDraft;
    public final Collection<String> collectionParents;
    public final Collection<String> timelineGroups;
    public final Collection<String> timelineSets;
    public final URLRewriter urlRewriter;
    /**
     * Visibility, navigator, hidden, filter, category and taxonomy lookups all read this object at
     * call time, and toBundleString serialises it whole.
     */
    public final JSONObject rawEntry;
    public final String dfpAdUnitId;
    /** Absolute URL of the feed's stories feed. */
    public final String url;

    /**
     * Kept so toBundleString can store it and a rebuilt instance resolves relative URLs the same
     * way.
     */
    private final URL baseUrl;
    private final FeedTheme theme;

    FeedReference(URL baseUrl, JSONObject entry) {
        this.baseUrl = baseUrl;
        this.rawEntry = entry;
        // The has check makes a missing id null rather than the empty string optString would give;
        // catalogueFeedIds skips feeds with a null id.
        this.identifier = entry.has("id") ? entry.optString("id") : null;
        this.title = entry.optString("title");
        this.isDraft = entry.optBoolean("draft", false);
        this.collectionParents = stringList(entry.optJSONArray("collection_parents"));
        this.timelineGroups = stringList(entry.optJSONArray("timeline_groups"));
        this.timelineSets = stringList(entry.optJSONArray("timeline_sets"));
        this.dfpAdUnitId = entry.optString("dfp_ad_unit_id");
        // Becomes the empty string when the entry has no "url".
        this.url = resolve(baseUrl, entry.optString("url"));
        this.urlRewriter = App.getURLWriter();
        this.theme = new FeedTheme(entry.optJSONObject("theme"), baseUrl);
    }

    static String resolve(URL base, String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        try {
            return (base != null ? new URL(base, url) : new URL(url)).toExternalForm();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * Never returns null: a null array gives an empty list. The result is a mutable ArrayList,
     * which refreshSettingsFeedOrder edits in place with retainAll and add.
     */
    static List<String> stringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    /** "visibility": "authorised" or "unauthorised" limits the feed to that state; anything else shows it always. */
    public boolean isVisibleForAuthorisationState() {
        // The auth state is read on every call, so the answer follows login and logout without
        // rebuilding the feed.
        String visibility = rawEntry.optString("visibility");
        if ("authorised".equals(visibility)) {
            return App.getAuth().isAuthorised();
        } else if ("unauthorised".equals(visibility)) {
            return !App.getAuth().isAuthorised();
        }
        return true;
    }

    public boolean allowNavigator() {
        return rawEntry.optBoolean("navigator", false);
    }

    public boolean isHidden() {
        return rawEntry.optBoolean("hidden", false);
    }

    public boolean hasSubscriptions() {
        return rawEntry.optBoolean("subscriptions", false);
    }

    public FeedTheme getTheme() {
        return theme;
    }

    /**
     * True when every filter entry matches: "timeline_groups" against the feed's groups, any other
     * key against the entry's string or array value of that key. The value "ALL" matches anything.
     */
    public boolean matchesFilter(Map<String, String> filter) {
        // Every entry must pass, so an empty filter matches any feed.
        for (Map.Entry<String, String> entry : filter.entrySet()) {
            String value = entry.getValue();
            if ("ALL".equals(value)) {
                continue;
            }
            if ("timeline_groups".equals(entry.getKey())) {
                if (!timelineGroups.contains(value)) {
                    return false;
                }
            } else {
                // An array value matches by membership, any other value by exact string equality.
                // A missing key makes optString return null, so the filter fails. For example,
                // {"section": "news"} matches "section": ["news","sport"] and "section": "news",
                // but not "section": "News".
                JSONArray array = rawEntry.optJSONArray(entry.getKey());
                boolean matches = array != null ? stringList(array).contains(value) : value != null && value.equals(rawEntry.optString(entry.getKey(), null));
                if (!matches) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the first category whose scheme matches, or null when there is none; scheme must be
     * non-null.
     */
    public Category categoryWithScheme(String scheme) {
        JSONArray categories = rawEntry.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null && scheme.equals(category.optString("scheme"))) {
                    return new Category(category.optString("term"));
                }
            }
        }
        return null;
    }

    public Map<String, String[]> taxonomy() {
        return taxonomyFrom(rawEntry.optJSONObject("taxonomy"));
    }

    /**
     * A single value becomes a one-element array: {"topic": "x", "tags": ["a","b"]} gives topic →
     * ["x"] and tags → ["a","b"]. A null object gives an empty map.
     */
    static Map<String, String[]> taxonomyFrom(JSONObject json) {
        Map<String, String[]> map = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray values = json.optJSONArray(key);
                map.put(key, values != null ? stringList(values).toArray(new String[0]) : new String[]{json.optString(key)});
            }
        }
        return map;
    }

    public String toBundleString() {
        JSONObject json = new JSONObject();
        try {
            // An absent base is written as JSON null, so the serialised string always carries both
            // keys.
            json.put("base", baseUrl != null ? baseUrl.toExternalForm() : JSONObject.NULL);
            json.put("entry", rawEntry);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    /**
     * Returns null for null input, text that isn't valid JSON, a missing "entry" object or a base
     * that won't parse as a URL.
     */
    public static FeedReference feedFromBundleString(String bundleString) {
        if (bundleString == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(bundleString);
            String base = json.optString("base", "");
            return new FeedReference(base.isEmpty() ? null : new URL(base), json.getJSONObject("entry"));
        } catch (JSONException | MalformedURLException e) {
            return null;
        }
    }

    /**
     * The feeds of a catalogue feed: {"feeds": [entry, ...]}.
     */
    public static List<FeedReference> feedsFromJSON(URL baseUrl, JSONObject json) {
        // Array elements that aren't objects are skipped, and a missing "feeds" array gives an
        // empty list.
        List<FeedReference> feeds = new ArrayList<>();
        JSONArray entries = json.optJSONArray("feeds");
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null) {
                    feeds.add(new FeedReference(baseUrl, entry));
                }
            }
        }
        return feeds;
    }

    public static boolean hasViewedFeed(String feedId) {
        return App.getSharedPreferences().getBoolean(VIEWED_PREFIX + feedId, false);
    }

    public static void setFeedViewed(String feedId) {
        App.getSharedPreferences().edit().putBoolean(VIEWED_PREFIX + feedId, true).apply();
    }

    /** Opening a story counts as viewing its feed. */
    public static void updateStoryViewedInFeed(Story story) {
        String feedId = story.getFeedId();
        // Skips feeds with an empty id, the saved-stories feed and feeds already marked, so
        // preferences are only written the first time a feed is viewed.
        if (!feedId.isEmpty() && !feedId.equals(StoryManager.getSavedFeedId()) && !hasViewedFeed(feedId)) {
            setFeedViewed(feedId);
        }
    }

    /**
     * The user's feed order for a timeline group (stored as a JSON array of feed ids under
     * "FeedReference.order.<group>"), or null when there is none. Feeds left out are hidden.
     */
    public static List<String> orderedFeedIdsFromSettings(String group) {
        // Each call parses the stored JSON again and returns a new mutable list.
        return storedList(ORDER_PREFIX + group);
    }

    /**
     * Stores the user's order for a group, and notes the feeds the user was shown as seen so that
     * refreshSettingsFeedOrder appends only the group's other feeds.
     */
    public static void setOrderedFeedIdsInSettings(String group, List<String> feedIds, Collection<String> shownFeedIds) {
        // Order and seen list are written in one editor and applied asynchronously, so a reader
        // never sees one updated without the other.
        App.getSharedPreferences().edit()
                .putString(ORDER_PREFIX + group, new JSONArray(feedIds).toString())
                .putString(SEEN_PREFIX + group, new JSONArray(shownFeedIds).toString())
                .apply();
    }

    /**
     * Brings every stored order up to date with the catalogue: feeds no longer in the group are
     * dropped and feeds new to the group are appended.
     */
    public static void refreshSettingsFeedOrder() {
        // Without a successful catalogue state, catalogueFeedIds would return an empty list and
        // retainAll would empty every stored order.
        if (!(App.getCatalogFeed().getSynchronousState() instanceof FeedSuccess)) {
            return;
        }
        SharedPreferences preferences = App.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Iterates a snapshot of all keys while collecting every change in one editor, which is
        // applied once at the end.
        for (String key : preferences.getAll().keySet()) {
            if (!key.startsWith(ORDER_PREFIX)) {
                continue;
            }
            String group = key.substring(ORDER_PREFIX.length());
            List<String> order = orderedFeedIdsFromSettings(group);
            if (order == null) {
                continue;
            }
            // Example: stored order [b,a], seen [a,b], and the group now holds [a,c,d]. retainAll
            // leaves [a]; c and d were never seen, so they are appended, giving [a,c,d]. An id
            // that is seen but missing from the order was hidden by the user and stays out.
            List<String> current = catalogueFeedIds(group);
            List<String> seen = storedList(SEEN_PREFIX + group);
            order.retainAll(current);
            for (String id : current) {
                if (!order.contains(id) && (seen == null || !seen.contains(id))) {
                    order.add(id);
                }
            }
            editor.putString(key, new JSONArray(order).toString());
            // Seen becomes the group's current feeds, so the next refresh appends only feeds added
            // after this one.
            editor.putString(SEEN_PREFIX + group, new JSONArray(current).toString());
        }
        editor.apply();
    }

    /**
     * Null means no usable setting, either because the key is missing or its JSON won't parse. An
     * empty list is a real stored value, which callers treat differently.
     */
    private static List<String> storedList(String key) {
        String stored = App.getSharedPreferences().getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            return stringList(new JSONArray(stored));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Ids follow the catalogue's feed order; feeds without an id are left out.
     */
    private static List<String> catalogueFeedIds(String group) {
        List<String> ids = new ArrayList<>();
        FeedResult state = App.getCatalogFeed().getSynchronousState();
        if (state instanceof FeedSuccess) {
            for (FeedReference feed : ((FeedSuccess) state).getFeeds()) {
                if (feed.identifier != null && feed.timelineGroups.contains(group)) {
                    ids.add(feed.identifier);
                }
            }
        }
        return ids;
    }

    /**
     * Colours and logo for a feed's toolbar and timeline picker, from the entry's "theme" object
     * ("#RRGGBB" or "#AARRGGBB" colours); missing values come from the app theme.
     */
    public static class FeedTheme {
        private final JSONObject json;
        public final URL toolbarLogoImageUrl;

        /**
         * A missing theme becomes an empty object, so every colour falls back to the app theme.
         * The logo resolves against the catalogue URL and stays null when it is empty or
         * malformed.
         */
        FeedTheme(JSONObject json, URL baseUrl) {
            this.json = json != null ? json : new JSONObject();
            URL logo = null;
            String logoUrl = resolve(baseUrl, this.json.optString("toolbar_logo_image"));
            if (!logoUrl.isEmpty()) {
                try {
                    logo = new URL(logoUrl);
                } catch (MalformedURLException ignored) {
                }
            }
            this.toolbarLogoImageUrl = logo;
        }

        /**
         * Color.parseColor reads "#FF0000" as 0xFFFF0000. An empty or unparsable value returns the
         * fallback.
         */
        private int colour(String key, int fallback) {
            String value = json.optString(key);
            if (!value.isEmpty()) {
                try {
                    return Color.parseColor(value);
                } catch (IllegalArgumentException ignored) {
                }
            }
            return fallback;
        }

        /**
         * With no toolbar colour of its own, the toolbar background falls back to the app theme's
         * timeline picker background, not to a toolbar colour.
         */
        public int getToolbarBackgroundColour() {
            return colour("toolbar_background_colour", App.getTheme().getTimelinepicker_backgroundColour());
        }

        public int getToolbarTintColour() {
            return colour("toolbar_tint_colour", App.getTheme().getTimeline_toolbar_tintColour());
        }

        public int getTimelinePickerBackgroundColour() {
            return colour("timelinepicker_background_colour", App.getTheme().getTimelinepicker_backgroundColour());
        }

        public int getTimelinepicker_tintColour() {
            return colour("timelinepicker_tint_colour", App.getTheme().getTimelinepicker_tintColour());
        }

        public int getTimelinepicker_font_colour() {
            return colour("timelinepicker_font_colour", App.getTheme().getTimelinepicker_font_colour());
        }

        public int getTimelinepicker_selected_font_colour() {
            return colour("timelinepicker_selected_font_colour", App.getTheme().getTimelinepicker_selected_font_colour());
        }
    }
}
