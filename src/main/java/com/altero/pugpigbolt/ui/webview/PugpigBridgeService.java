/*
 * Connects JavaScript in a WebView to the app: each @JavascriptInterface method reads JSON text
 * from the page, calls into auth, the edition library, the story manager, consent, the key-value
 * store or string resources, and mostly returns JSON text for the page to parse. The static
 * helpers go the other way and run a guarded `pugpigUpdate(...)` call in the page, so native code
 * can push changes. The tab and filter group set through setAnalyticsProperties are shared state
 * read by openEdition and trackAnalyticsEvent. They carry analytics context only if set before
 * those calls. The localisation methods return a JSON-quoted string and fall back to an empty one
 * when formatting fails.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.altero.pugpig.util.DateUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PugpigBridgeService {

    /**
     * Command names for postUpdate; the read and saved names are also the keys in readStories and
     * savedStories, so pushed and pulled payloads have the same shape.
     */
    public static final String SCRIPT_AUTHORISATION_STATUS = "authorisationStatus";
    public static final String SCRIPT_ISSUE_AUTHORISATION_STATUS = "issueAuthorisationStatus";
    public static final String SCRIPT_STORIES_READ = "readStories";
    public static final String SCRIPT_STORIES_SAVED = "savedStories";

    /**
     * Maps a style word from a date placeholder to a DateFormat constant, matched
     * case-sensitively, so "Short" gives null. Callers treat null as an unknown placeholder and
     * leave it unreplaced.
     */
    private static Integer dateFormatStyle(String style) {
        switch(style) {
            case "full": return DateFormat.FULL;
            case "long": return DateFormat.LONG;
            case "medium": return DateFormat.MEDIUM;
            case "short": return DateFormat.SHORT;
            default: return null;
        }
    }

    /**
     * Arguments are appended raw, not quoted, so each must already be a JavaScript literal; only
     * the command is put inside single quotes. Example: command "readStories" with arg "[1]" gives
     * `if(window.pugpigUpdate !== undefined) { pugpigUpdate('readStories', [1]) }`, which does
     * nothing on pages without that function.
     */
    public static String getUpdateScriptFor(String command, String... args) {
        String script = "if(window.pugpigUpdate !== undefined) { pugpigUpdate('" + command + "'";
        for (String arg : args) script += ", " + arg;
        script += ") }";
        return script;
    }

    /**
     * A null WebView is skipped, and the script's return value is discarded because no result
     * callback is given.
     */
    public static void postUpdate(WebView webView, String command, String... args) {
        if (webView != null) webView.evaluateJavascript(getUpdateScriptFor(command, args), null);
    }

    private final ShareStory shareHelper = new ShareStory();

    /**
     * Analytics context, null until setAnalyticsProperties is called; openEdition passes it to the
     * tab screen and trackAnalyticsEvent sends it with each event.
     */
    private String tabGroup = null;
    private String filterGroup = null;

    public void setAnalyticsProperties(String tabGroup, String filterGroup) {
        this.tabGroup = tabGroup;
        this.filterGroup = filterGroup;
    }

    @JavascriptInterface
    public String authorisationStatus() {
        final Auth auth = App.getAuth();
        JSONObject jsonObject = new JSONObject();
        // Builds the subscription summary; "store" is set to JSON null rather than left out, so
        // the page always finds the key.
        JSONUtils.put(jsonObject, "state", auth.hasAccess() ? "active" : "inactive");
        JSONUtils.put(jsonObject, "message", auth.subscriptionMessage());
        JSONUtils.put(jsonObject, "eligibleForStorePurchase", auth.isEligibleForStoreSubscriptionPurchase());
        JSONUtils.put(jsonObject, "eligibleForSubscriptionUpgrade", auth.isSubscriptionUpgradeAvailable());
        final Object activeStoreName = auth.activeStoreName();
        JSONUtils.put(jsonObject, "store", activeStoreName == null ? JSONObject.NULL : activeStoreName);

        // Custom Attribute support
        final Map<String, String> userInfoMap = new HashMap<>();
        final Map<String, String> authUserInfoMap = auth.userInfo();
        // Only entries whose key starts with the custom attribute scheme reach the page here;
        // userInfo() below exposes the whole map.
        for (String key : authUserInfoMap.keySet()) {
            if (!key.startsWith(Auth.CustomAttributeScheme)) continue;
            userInfoMap.put(key, authUserInfoMap.get(key));
        }
        JSONUtils.put(jsonObject, "userInfo", new JSONObject(userInfoMap));

        return jsonObject.toString();
    }

    @JavascriptInterface
    public String issueAuthorisationStatus(String issuesString) {
        // The argument is a JSON array of feed ids, and each id becomes a key mapped to its access
        // flag, e.g. ["a","b"] gives {"a":true,"b":false}. A repeated id is written once, since
        // the later put replaces the earlier one.
        final JSONArray issues = JSONUtils.parseArray(issuesString);
        final JSONObject response = new JSONObject();
        for (int i = 0; i < issues.length(); ++i) {
            final String issue = issues.optString(i);
            try{
                response.put(issue, App.getAuth().isAuthorisedForFeed(issue));
            }
            catch (JSONException e) {
                // put() declares JSONException; nothing to handle here.
            }

        }
        return response.toString();
    }

    @JavascriptInterface
    public String baseUrl() {
        return null;
    }

    @JavascriptInterface
    public String webviewInfo() {
        JSONObject jsonObject = new JSONObject();

        try {
            // With org.json, putting a null value removes the key, so the output has no "baseUrl"
            // entry.
            jsonObject.put("baseUrl", null);

            final JSONObject localeInfoJsonObject = new JSONObject();
            // Same locale and direction pair that localeInfo() returns, nested here under
            // "localeInfo".
            localeInfoJsonObject.put("locale", BoltBundle.activeBundle.localeTag);
            localeInfoJsonObject.put("direction", LayoutDirectionUtils.directionString());
            jsonObject.put("localeInfo", localeInfoJsonObject);

            final JSONArray collectionSetsJsonArray = new JSONArray();
            for (String collectionSet : App.getTimelineSets()) collectionSetsJsonArray.put(collectionSet);
            jsonObject.put("collectionSets", collectionSetsJsonArray);

        } catch (JSONException ignored) { return ""; }

        return jsonObject.toString();
    }

    @JavascriptInterface
    public String localeInfo() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("locale", BoltBundle.activeBundle.localeTag);
            jsonObject.put("direction", LayoutDirectionUtils.directionString());
        } catch (JSONException ignored) { return ""; }

        return jsonObject.toString();
    }


    @JavascriptInterface
    public String userInfo() {

        // Unfiltered, unlike the custom-attribute subset in authorisationStatus.
        return new JSONObject(App.getAuth().userInfo()).toString();
    }


    @JavascriptInterface
    public String getConsentData(String ctx) {

        String consentData = "";
        if (App.INSTANCE.consentProvider != null)
        {
            // The context arrives JSON-encoded and is unwrapped before it reaches the provider.
            // The result is quoted so the page receives a string literal; with no provider that
            // literal is empty.
            ctx = JSONUtils.unstringifyRawString(ctx);
            consentData = App.INSTANCE.consentProvider.getConsentData(ctx);
        }
        return JSONObject.quote(consentData);
    }


    @JavascriptInterface
    public String getConsentStatus() {

        // With no provider the page gets "no_provider"; otherwise the provider's status is sent as
        // its enum name, quoted.
        ConsentProvider.Status status = App.INSTANCE.consentProvider == null ?
                ConsentProvider.Status.no_provider
                : App.INSTANCE.consentProvider.getConsentStatus();

        return JSONObject.quote(status.toString());
    }

    @JavascriptInterface
    public void startEditionDownload(String json) {
        final JSONObject jsonObject = JSONUtils.parse(json);
        // optString gives an empty string when editionId is missing, so the TextUtils check skips
        // the call instead of downloading a blank id. Cancel and delete below use the same guard.
        final String editionId = jsonObject.optString("editionId");

        if (!TextUtils.isEmpty(editionId)) App.getEditionLibrary().download(editionId, DownloadMethod.User);
    }

    @JavascriptInterface
    public void cancelEditionDownload(String json) {
        final JSONObject jsonObject = JSONUtils.parse(json);
        final String editionId = jsonObject.optString("editionId");

        if (!TextUtils.isEmpty(editionId)) App.getEditionLibrary().cancelEditionDownload(editionId);
    }

    @JavascriptInterface
    public void deleteEdition(String json) {
        final JSONObject jsonObject = JSONUtils.parse(json);
        final String editionId = jsonObject.optString("editionId");

        if (!TextUtils.isEmpty(editionId)) App.getEditionLibrary().undownload(editionId);
    }

    @JavascriptInterface
    public String timeline(String json) {
        final JSONObject jsonObject = JSONUtils.parse(json);
        final String editionId = jsonObject.optString("editionId");

        if (!TextUtils.isEmpty(editionId)) {
            // The catalog lookup is synchronous, so this bridge call blocks until the feed
            // reference is available.
            final FeedReference feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(editionId);
            if (feedReference != null) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("ref", feedReference.rawEntry);

                    final EditionLibrary.DownloadProgress progress = App.getEditionLibrary().progress(editionId);
                    result.put("progress", progress.getProgress());
                    result.put("state", progress.isDownloading() ? "downloading" : "idle");

                    final String downloadError = progress.getDownloadError();
                    // A stored download error is sent only when it is non-empty. While the device
                    // is offline it is replaced by the localised offline message, so the page
                    // shows the likely cause instead of the raw error.
                    if (!TextUtils.isEmpty(downloadError)) result.put("downloadError", !App.getDevice().isConnected() ? StringUtils.getLocalisableString(R.string.not_online_message) : downloadError);

                    return result.toString();

                } catch (JSONException ignored) {}
            }
        }

        return "";
    }

    @JavascriptInterface
    public void openEdition(String json) {
        final JSONObject jsonObject = JSONUtils.parse(json);
        final String editionId = jsonObject.optString("editionId");
        // Defaults when the keys are missing: download starts, the timeline screen is shown, and
        // the partition is empty.
        final boolean autoDownload = jsonObject.optBoolean("autoDownload", true);
        final boolean skipTimeline = jsonObject.optBoolean("skipTimeline", false);
        final String defaultPartition = jsonObject.optString("partition");

        if (!TextUtils.isEmpty(editionId)) {
            final Activity activity = App.foregroundActivity();
            // Without a foreground activity the method returns before downloading or updating the
            // last-read date.
            if (activity == null) return;

            if (autoDownload) App.getEditionLibrary().download(editionId, DownloadMethod.User);

            // Skipping the timeline opens ContentActivity directly. "found" makes sure the
            // activity is started exactly once, either in the fetch callback or right away below
            // when the feed is unknown.
            if (skipTimeline) {
                boolean found = false;

                final Intent intent = new Intent(activity, ContentActivity.class);
                intent.putExtra("SOURCE_SCREEN", "/Timeline");
                intent.putExtra("FEED_ID", editionId);

                final FeedReference feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(editionId);
                if (feedReference != null) {
                    found = true;
                    final EditionLibrary.EditionUserState userState = App.getEditionLibrary().getEditionUserState().get(editionId);
                    // The intent is built before the fetch and filled in inside the callback. The
                    // callback posts to the main thread because it starts an activity.
                    StoriesFeed.fetch(feedReference, new Timeout(2L), response -> {
                        App.runOnMainThread(() -> {
                            final List<Story> stories = response.getArticles();
                            final Predicate<Story> filter;
                            final String savedUrl = userState != null ? userState.getStoryURL() : null;

                            // With a saved story URL, the match is on the story's absolute URL,
                            // and the partition is checked only if the saved state has one.
                            if(!TextUtils.isEmpty(savedUrl)) { //edition and story url
                                filter = story ->
                                        !TextUtils.isEmpty(story.getAbsoluteUrl()) && savedUrl.equals(story.getAbsoluteUrl()) &&
                                                (TextUtils.isEmpty(userState.getPartition()) || userState.getPartition().equals(story.getPartition()));
                            } else { //just edition url
                                // The user's saved partition wins over the request's "partition";
                                // an empty result accepts any partition. Example: no saved state
                                // and partition "p2" picks the first story with a URL in "p2".
                                final String partition = userState != null && !TextUtils.isEmpty(userState.getPartition()) ? userState.getPartition() : defaultPartition;
                                filter = story -> !TextUtils.isEmpty(story.getUrl()) && (TextUtils.isEmpty(partition) || partition.equals(story.getPartition()));
                            }

                            Optional<Story> maybeStory = stories.stream().filter(filter).findFirst();

                            // If nothing matched, the first story with any URL is used. If there
                            // is still none, the screen opens without a JSON extra.
                            if (maybeStory.isEmpty()) {
                                maybeStory = stories.stream().filter(story -> !TextUtils.isEmpty(story.getUrl())).findFirst();
                            }

                            if (maybeStory.isPresent()) {
                                intent.putExtra("JSON", maybeStory.get().jsonAugmentedStory.toString());

                            }
                            intent.putExtra("FEED_ID", editionId);
                            intent.putExtra("RETAIN_CAROUSEL_STATE", true);

                            activity.startActivity(intent);
                        });
                    });
                }

                // Unknown feed: opens the content screen with only the source screen and feed id.
                if (!found) App.runOnMainThread(() -> activity.startActivity(intent));

            } else {
                App.runOnMainThread(() -> {
                    // The timeline path opens the tab container for this edition and passes the
                    // analytics groups on.
                    final Intent intent = new Intent(activity, TabContainerActivity.class);
                    intent.putExtra("TIMELINE_DYNAMIC_ID", editionId);
                    intent.putExtra("RETAIN_CONTENT_CAROUSEL_STATE", true);
                    intent.putExtra("TAB_GROUP", tabGroup);
                    intent.putExtra("FILTER_GROUP", filterGroup);
                    activity.startActivity(intent);
                });
            }

            // Runs as soon as the navigation is scheduled, before the asynchronous fetch on the
            // skip path completes.
            App.getEditionLibrary().updateLastReadDate(editionId);
        }
    }

    @JavascriptInterface
    public void shareStory(String storyJSON) {
        if (storyJSON != null) {
            shareHelper.shareItem(new Story(storyJSON));
        }
    }

    @JavascriptInterface
    public void addToCalendar(String storyJSON) {
        if (storyJSON != null) {
            shareHelper.addToCalendar(new Story(storyJSON));
        }
    }

    @JavascriptInterface
    public void setSaved(String storyJSON) {
        if (storyJSON != null) {
            // Expects {"story": {...}}; without a "story" object nothing changes. Saved state is
            // looked up by XId, so each call toggles the story between saved and unsaved.
            final JSONObject jsonObject = JSONUtils.parse(storyJSON).optJSONObject("story");
            if (jsonObject != null) {
                final Story story = new Story(jsonObject);
                if (StoryManager.isSaved(story.getXId()))
                    StoryManager.removeFromSaved(story, null);
                else
                    StoryManager.addToSaved(story, null);
            }
        }
    }

    @JavascriptInterface
    public String savedStories() {
        // The StoryManager output is inserted raw as JSON text, giving {"savedStories": ...}, the
        // same key the update command uses.
        return "{" + JSONObject.quote(SCRIPT_STORIES_SAVED) +": "+ StoryManager.getSavedStoriesForTimelineBridge() +"}";
    }

    @JavascriptInterface
    public String readStories() {
        // Same wrapping as savedStories, under the "readStories" key.
        return "{" + JSONObject.quote(SCRIPT_STORIES_READ) +": "+ StoryManager.getReadArrayString() +"}";
    }

    @JavascriptInterface
    public void trackAnalyticsEvent(String json) {
        // The event JSON is forwarded unparsed, together with the current tab and filter groups.
        App.getAnalytics().trackSendJSONAnalyticsEvent(json, null, tabGroup, filterGroup);
    }

    @JavascriptInterface
    public String localizableString(String json) {
        String result = ""; // Return something useful when argument is invalid.
        try {
            final JSONObject jsonObject = JSONUtils.parse(json);
            final String stringId = jsonObject.optString("stringId");
            // "params" becomes positional format arguments, e.g. {"stringId":"x","params":["3"]}
            // formats x with "3"; a format mismatch leaves the result empty.
            final ArrayList<String> arguments = JSONUtils.getStringArrayList(jsonObject.optJSONArray("params"));
            result = StringUtils.getNamedLocalisableString(stringId,  arguments.toArray());
        } catch (IllegalFormatException ignored) {}

        return JSONObject.quote(result);
    }

    @JavascriptInterface
    public String localizableQuantityString(String json) {
        String result = "";
        try {
            final JSONObject jsonObject = JSONUtils.parse(json);
            final String stringId = jsonObject.optString("stringId");
            // optString turns a JSON number 3 into "3", so numbers and numeric strings both work.
            // A missing or non-integer quantity throws NumberFormatException and yields an empty
            // string.
            final int quantity = Integer.parseInt(jsonObject.optString("quantity"));
            final ArrayList<String> arguments = JSONUtils.getStringArrayList(jsonObject.optJSONArray("params"));
            result = StringUtils.getNamedLocalisableQuantityString(stringId, quantity, arguments.toArray());
        } catch (NumberFormatException | IllegalFormatException ignored) {}

        return JSONObject.quote(result);
    }

    @JavascriptInterface
    public String localizableStringWithPriceSubstitutions(String json) {
        String result = "";
        // Price placeholders are filled only when the store is enabled and has active
        // subscriptions; otherwise the page gets an empty quoted string.
        if (App.getAuth() != null && App.getAuth().isStoreEnabled() && App.getAuth().hasActiveStoreSubscriptions()) {
            try {
                final JSONObject jsonObject = JSONUtils.parse(json);
                final String stringId = jsonObject.optString("stringId");
                result = StringUtils.getNamedLocalisableStringWithSubstitutions(stringId,  App.getAuth().productPricingSubstitutions());
            } catch (IllegalFormatException ignored) {}
        }
        return JSONObject.quote(result);
    }

    @JavascriptInterface
    public String localizableRelativeTimeString(String json) {
        String result = ""; // Return something useful when argument is invalid.
        try {
            final JSONObject jsonObject = JSONUtils.parse(json);
            final String stringId = jsonObject.optString("stringId");
            final Date datetime = DateUtils.parseISO8601DateTime(jsonObject.optString("datetime"));
            final ArrayList<String> arguments = JSONUtils.getStringArrayList(jsonObject.optJSONArray("params"));
            // The relative time string is inserted as the first argument and the page's params
            // shift one place up, e.g. params ["a"] become [relative, "a"].
            arguments.add(0, DateUtils.relativeTimeString(datetime));
            result = StringUtils.getNamedLocalisableString(stringId,  arguments.toArray());
        } catch (IllegalFormatException ignored) {}

        return JSONObject.quote(result);
    }

    @JavascriptInterface
    public String localizableDateTimeString(String json) {
        String result = ""; // Return something useful when argument is invalid.
        try {
            final JSONObject jsonObject = JSONUtils.parse(json);
            final String stringId = jsonObject.optString("stringId");
            final Date datetime = DateUtils.parseISO8601DateTime(jsonObject.optString("datetime"));

            // Each placeholder is resolved from its dotted name: "date.short" and "time.long" take
            // one style, and "datetime.long.short" takes date then time styles. Anything malformed
            // or unknown is returned as "{{name}}" unchanged. Formatting uses the active bundle's
            // preferred locale.
            result = StringUtils.getNamedLocalisableStringWithSubstitutions(stringId,  templateArgument -> {
                // With a limit of 3, "datetime.long.short.x" gives a third element "short.x". That
                // element fails dateFormatStyle, so the placeholder stays unreplaced.
                final String[] templateElements = templateArgument.split("\\.", 3);
                if (templateElements.length < 2) {
                    return "{{" + templateArgument + "}}";
                }

                final Integer dateFormatStyle = dateFormatStyle(templateElements[1]);
                if (dateFormatStyle == null) return "{{" + templateArgument + "}}";

                switch (templateElements[0]) {
                    case "date":
                        if (templateElements.length != 2) {
                            return "{{" + templateArgument + "}}";
                        }
                        return DateFormat.getDateInstance(dateFormatStyle, BoltBundle.activeBundle.preferredLocale).format(datetime);

                    case "time":
                        if (templateElements.length != 2) {
                            return "{{" + templateArgument + "}}";
                        }
                        return DateFormat.getTimeInstance(dateFormatStyle, BoltBundle.activeBundle.preferredLocale).format(datetime);

                    case "datetime":
                        if (templateElements.length != 3) {
                            return "{{" + templateArgument + "}}";
                        }
                        final Integer timeFormatStyle = dateFormatStyle(templateElements[2]);
                        if (timeFormatStyle == null) return "{{" + templateArgument + "}}";

                        return DateFormat.getDateTimeInstance(dateFormatStyle, timeFormatStyle, BoltBundle.activeBundle.preferredLocale).format(datetime);

                    default:
                        return "{{" + templateArgument + "}}";
                }
            });
        } catch (IllegalFormatException ignored) {}

        return JSONObject.quote(result);
    }

    @JavascriptInterface
    public void playAudio(String json) {
    }

    @JavascriptInterface
    public void openAudioPlayer() {
    }

    @JavascriptInterface
    public void openImageGallery(String json) {
        // The page's JSON is passed unchanged to the gallery screen, which opens over the current
        // foreground activity.
        if (App.foregroundActivity() != null) {
            ImageGalleryActivity.start(App.foregroundActivity(), json, null);
        }
    }

    @JavascriptInterface
    public String storeGet(String keyJson) {
        // The key arrives JSON-encoded. An empty key returns Java null to the page; otherwise the
        // stored value comes back as a quoted string.
        final String key = JSONUtils.unstringifyRawString(keyJson);
        return TextUtils.isEmpty(key) ? null : JSONObject.quote(App.INSTANCE.kvStore.get(key));
    }

    @JavascriptInterface
    public void storeSet(String json) {
        final JSONObject jsonObject = JSONUtils.parse(json);
        final String key = jsonObject.optString("key");
        Object valueObject = jsonObject.opt("value");
        // Only string values are stored as given; numbers, objects or a JSON null are stored as
        // null. A missing key reaches the store as an empty string.
        final String value = valueObject instanceof String ? (String) valueObject : null;
        App.INSTANCE.kvStore.set(key, value);
    }

    @JavascriptInterface
    public void logInfo(String message) {
        // Empty or null messages are not logged.
        if (!TextUtils.isEmpty(message)) {
            App.getLog().i(message);
        }
    }

    @JavascriptInterface
    public String rewriteURLUsingExternalDomainSettings(String urlJson) {
        String result = null;
        try {
            result =  WebViewHelper.injectConfigQueryParamsForUrl(JSONUtils.unstringifyRawString(urlJson));
        } catch (Exception e) { result = urlJson; }

        return JSONObject.quote(result);
    }
}
