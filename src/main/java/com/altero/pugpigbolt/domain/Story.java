/*
 * Wraps one story's JSON and reads its fields with defaults: empty strings for missing text, and
 * fallbacks for the share URL, x_id and colours. fromFeed builds the augmented form from a raw
 * feed entry: it copies the entry, makes its URL fields and prefetch list absolute against the
 * feed URL, and adds the feed id, x_id and index. The constructor then reads that index back as
 * the timeline position. HeaderStyle and NavigatorStyle read nested style objects and fall back to
 * theme colours or false when fields are missing or invalid.
 */
package com.altero.pugpigbolt.domain;

import android.graphics.Color;

import com.altero.pugpigbolt.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One story of a stories feed, backed by its JSON. Stories read from a feed are augmented with
 * "feed_id", "x_id" and "index", and their URL fields made absolute; that augmented JSON is what
 * the pages receive and send back.
 */
public class Story {
    /**
     * Only these keys and the "prefetch" array are made absolute; other fields are kept exactly as
     * the feed gave them.
     */
    private static final String[] URL_KEYS = {"url", "pdf_url", "thumbnail_url", "alternate_url", "alternate_thumbnail_url", "share_url"};

    public enum SpreadAffinity {
        none,
        auto,
        left,
        right
    }

    /** Toolbar style while the story shows: "header_style": {"display", "tint_colour", "background_colour"}. */
    public static class HeaderStyle {
        private final JSONObject json;

        HeaderStyle(JSONObject json) {
            // A missing style object behaves as an empty one, so every getter falls back.
            this.json = json != null ? json : new JSONObject();
        }

        public String getDisplay() {
            return json.optString("display");
        }

        public int getTintColour() {
            return colour(json.optString("tint_colour"), App.getTheme().getContent_toolbar_tintColour());
        }

        public int getBackgroundColour() {
            return colour(json.optString("background_colour"), App.getTheme().getContent_toolbar_backgroundColour());
        }
    }

    /** Navigator style: "navigator_style": {"skip_page_number": bool}. */
    public static class NavigatorStyle {
        public final boolean skipPageNumber;

        NavigatorStyle(JSONObject json) {
            this.skipPageNumber = json != null && json.optBoolean("skip_page_number", false);
        }
    }

    public final JSONObject jsonAugmentedStory;
    public final int indexInTimeline;

    /**
     * Text that is null or is not a JSON object gives a story with empty JSON rather than an
     * exception.
     */
    public Story(String json) {
        this(parse(json));
    }

    public Story(JSONObject json) {
        this.jsonAugmentedStory = json != null ? json : new JSONObject();
        // Stories not built by fromFeed have no "index" and get -1.
        this.indexInTimeline = this.jsonAugmentedStory.optInt("index", -1);
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /**
     * Accepts what Color.parseColor accepts, such as "#RRGGBB"; an empty or unparsable value gives
     * the fallback.
     */
    private static int colour(String value, int fallback) {
        if (value != null && !value.isEmpty()) {
            try {
                return Color.parseColor(value);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return fallback;
    }

    /**
     * A story of a feed: a copy of raw with its URL fields resolved against the feed URL and the
     * app fields added.
     */
    static Story fromFeed(JSONObject raw, String feedId, String feedUrl, int index) {
        JSONObject json;
        try {
            // Round-tripping through text copies raw, so the feed's own JSON is not changed.
            json = new JSONObject(raw.toString());
            for (String key : URL_KEYS) {
                if (json.has(key)) {
                    json.put(key, resolve(feedUrl, json.optString(key)));
                }
            }
            JSONArray prefetch = json.optJSONArray("prefetch");
            if (prefetch != null) {
                JSONArray resolved = new JSONArray();
                for (int i = 0; i < prefetch.length(); i++) {
                    resolved.put(resolve(feedUrl, prefetch.optString(i)));
                }
                json.put("prefetch", resolved);
            }
            json.put("feed_id", feedId);
            // For example, feed "news" and id "42" give x_id "news/42"; a story with no id gets
            // "news/".
            json.put("x_id", feedId + "/" + json.optString("id"));
            json.put("index", index);
        } catch (JSONException e) {
            // If any step here throws, the raw JSON is used as it is, without the app fields.
            json = raw;
        }
        return new Story(json);
    }

    private static String resolve(String base, String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        try {
            return (base != null && !base.isEmpty() ? new URL(new URL(base), url) : new URL(url)).toExternalForm();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    @Override
    public String toString() {
        return jsonAugmentedStory.toString();
    }

    public JSONObject getAugmentedStoryJsonObject() {
        return jsonAugmentedStory;
    }

    public String getId() {
        return jsonAugmentedStory.optString("id");
    }

    public String getXId() {
        // When x_id is absent, this builds the same form that fromFeed would.
        return jsonAugmentedStory.optString("x_id", getFeedId() + "/" + getId());
    }

    public String getFeedId() {
        return jsonAugmentedStory.optString("feed_id");
    }

    public String getTitle() {
        return jsonAugmentedStory.optString("title");
    }

    public String getSection() {
        return jsonAugmentedStory.optString("section");
    }

    /** The story's content URL; empty for a story with no page of its own. */
    public String getUrl() {
        return jsonAugmentedStory.optString("url");
    }

    public String getAbsoluteUrl() {
        return getUrl();
    }

    public String getPartition() {
        String partition = jsonAugmentedStory.optString("partition");
        return partition.isEmpty() ? null : partition;
    }

    public String getAlternateUrl() {
        return jsonAugmentedStory.optString("alternate_url");
    }

    public String getAlternateThumbnailUrl() {
        return jsonAugmentedStory.optString("alternate_thumbnail_url");
    }

    public String getThumbnailUrl() {
        return jsonAugmentedStory.optString("thumbnail_url");
    }

    public String getPdfUrl() {
        return jsonAugmentedStory.optString("pdf_url");
    }

    public String getShareUrl() {
        String shareUrl = jsonAugmentedStory.optString("share_url");
        // A missing or empty share URL falls back to the content URL, so isShareable needs one of
        // the two to be set.
        return shareUrl.isEmpty() ? getUrl() : shareUrl;
    }

    public boolean isShareable() {
        // "shareable" defaults to true when the key is absent.
        return jsonAugmentedStory.optBoolean("shareable", true) && !getShareUrl().isEmpty();
    }

    public String getAdUnitId() {
        return jsonAugmentedStory.optString("ad_unit_id");
    }

    public Map<String, String[]> getTaxonomy() {
        return FeedReference.taxonomyFrom(jsonAugmentedStory.optJSONObject("taxonomy"));
    }

    public Boolean isResourceIntensive() {
        return jsonAugmentedStory.optBoolean("resource_intensive", false);
    }

    /** "visibility": "authorised" or "unauthorised" limits the story to that state. */
    public boolean isVisibleForAuthorisationState() {
        String visibility = jsonAugmentedStory.optString("visibility");
        if ("authorised".equals(visibility)) {
            // Reads the auth state on each call, so a story's visibility follows sign-in and
            // sign-out; any other visibility value keeps the story visible.
            return App.getAuth().isAuthorised();
        } else if ("unauthorised".equals(visibility)) {
            return !App.getAuth().isAuthorised();
        }
        return true;
    }

    public SpreadAffinity getSpreadAffinity() {
        try {
            // The value must match a constant's name exactly, such as "left"; "Left" or an unknown
            // value gives none.
            return SpreadAffinity.valueOf(jsonAugmentedStory.optString("spread_affinity", "none"));
        } catch (IllegalArgumentException e) {
            return SpreadAffinity.none;
        }
    }

    public HeaderStyle getHeaderStyle() {
        return new HeaderStyle(jsonAugmentedStory.optJSONObject("header_style"));
    }

    public NavigatorStyle getNavigatorStyle() {
        return new NavigatorStyle(jsonAugmentedStory.optJSONObject("navigator_style"));
    }

    /** PDF hotspots: [{"url", "hotspots": [{"x", "y", "w", "h"}]}], coordinates 0..1 of the page. */
    public JSONArray pdfHotspots() {
        JSONArray hotspots = jsonAugmentedStory.optJSONArray("pdf_hotspots");
        return hotspots != null ? hotspots : new JSONArray();
    }

    /** url resolved against the story's PDF or content URL; "" when it cannot be. */
    public String resolveRelativeUrl(String url) {
        String base = !getPdfUrl().isEmpty() ? getPdfUrl() : getUrl();
        String resolved = resolve(base, url);
        // Results that do not start with "http" come back empty, such as a mailto link, or a
        // relative URL when the story has no base.
        return resolved.startsWith("http") ? resolved : "";
    }

    /** The URLs to fetch for reading offline: content, PDF, thumbnail and the "prefetch" list. */
    public Iterable<String> getPrefetchURLs() {
        List<String> urls = new ArrayList<>();
        // Empty URLs among these three are left out, but prefetch entries are added as they are,
        // empty ones included.
        for (String url : new String[]{getUrl(), getPdfUrl(), getThumbnailUrl()}) {
            if (!url.isEmpty()) {
                urls.add(url);
            }
        }
        JSONArray prefetch = jsonAugmentedStory.optJSONArray("prefetch");
        if (prefetch != null) {
            for (int i = 0; i < prefetch.length(); i++) {
                urls.add(prefetch.optString(i));
            }
        }
        return urls;
    }
}
