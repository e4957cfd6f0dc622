/*
 * Fans app events out to every registered analytics provider. Each public method turns its
 * arguments into a name and a string map through track or trackStory, which build the map with
 * params and putStory. setScreen also records the first path segment of the screen name, which
 * screenCategory() returns later. openUri offers deep links only to providers that implement
 * DeeplinkHandler.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.Size;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.DownloadMethod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends every tracked screen and event to each registered provider, in registration order.
 */
public class AnalyticsDispatcher {

    public Push pushDispatcher;

    /**
     * Duplicates are allowed; a provider added twice receives every call twice.
     */
    private final List<Analytics> providers = new ArrayList<>();
    /**
     * Stays "" until the first setScreen, so screenCategory() returns "" before any screen is
     * shown.
     */
    private String screenCategory = "";

    public void addProvider(Analytics provider) {
        providers.add(provider);
    }

    /**
     * Compares the exact runtime class name, so a subclass of the named class does not match.
     * Returns the first match, or null.
     */
    public Analytics getProviderByName(String fullyQualifiedClassName) {
        for (Analytics provider : providers) {
            if (provider.getClass().getName().equals(fullyQualifiedClassName)) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Returns true when a provider consumed the link.
     */
    public boolean openUri(Context context, Uri uri) {
        // Providers that are not DeeplinkHandler are skipped, and the first one that consumes the
        // link stops the loop, so later providers never see it.
        for (Analytics provider : providers) {
            if (provider instanceof DeeplinkHandler && ((DeeplinkHandler) provider).openUri(context, uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first path segment of the current screen, e.g. "/t" for "/t/settings".
     */
    public String screenCategory() {
        return screenCategory;
    }

    // Screens

    public void setScreen(Activity activity, String screenName, String feedId, Story story) {
        setScreen(activity, screenName, feedId, story, null, null);
    }

    public void setScreen(Activity activity, String screenName, String feedId, Story story, String tabGroup, String filterGroup) {
        // Traces: "/t/settings" gives "t/settings", end is 1, so "/t". "home" gives "/home". "/"
        // and "" both give "/".
        String path = screenName.startsWith("/") ? screenName.substring(1) : screenName;
        int end = path.indexOf('/');
        screenCategory = "/" + (end < 0 ? path : path.substring(0, end));

        // Null arguments drop their keys, so the four-argument overload, which passes null groups,
        // sends at most feedId.
        Map<String, String> params = params("feedId", feedId, "tabGroup", tabGroup, "filterGroup", filterGroup);
        putStory(params, story);
        // All providers receive the same map instance.
        for (Analytics provider : providers) {
            provider.setScreen(activity, screenName, params);
        }
    }

    // App lifecycle and notifications

    public void trackAppFirstOpen() {
        track("AppFirstOpen");
    }

    public void trackAppUpdated() {
        track("AppUpdated");
    }

    public void trackNotificationStatusChange(String state) {
        track("NotificationStatusChange", "state", state);
    }

    // Navigation

    public void trackSwipeForward(Story to) {
        // The Story overloads send "SwipeForward" and "SwipeBackward", while the screen-name
        // overloads send "TimelineSwipeForward" and "TimelineSwipeBackward".
        trackStory("SwipeForward", to);
    }

    public void trackSwipeBackward(Story to) {
        trackStory("SwipeBackward", to);
    }

    public void trackSwipeForward(String fromScreen, String toScreen, String fromFeedId, String tabGroup, String filterGroup) {
        track("TimelineSwipeForward", "fromScreen", fromScreen, "toScreen", toScreen, "fromFeedId", fromFeedId, "tabGroup", tabGroup, "filterGroup", filterGroup);
    }

    public void trackSwipeBackward(String fromScreen, String toScreen, String fromFeedId, String tabGroup, String filterGroup) {
        track("TimelineSwipeBackward", "fromScreen", fromScreen, "toScreen", toScreen, "fromFeedId", fromFeedId, "tabGroup", tabGroup, "filterGroup", filterGroup);
    }

    public void trackTimelinePickerTapped(String newScreen, String newFeedId, String previousScreen, String previousFeedId, String tabGroup, String filterGroup) {
        track("TimelinePickerTapped", "newScreen", newScreen, "newFeedId", newFeedId, "previousScreen", previousScreen, "previousFeedId", previousFeedId, "tabGroup", tabGroup, "filterGroup", filterGroup);
    }

    public void trackStorefrontFilterTapped(String filterTitle, String timelineGroup, String previousFilterGroup) {
        track("StorefrontFilterTapped", "filter", filterTitle, "timelineGroup", timelineGroup, "previousFilterGroup", previousFilterGroup);
    }

    public void trackTimelinePullToRefresh(String feedId, String tabGroup, String filterGroup) {
        track("TimelinePullToRefresh", "feedId", feedId, "tabGroup", tabGroup, "filterGroup", filterGroup);
    }

    public void trackSettingsItemSelected(String deepLinkPath, String itemTitle) {
        track("SettingsItemSelected", "path", deepLinkPath, "title", itemTitle);
    }

    public void trackExternalLinkOpened(String url, String sourceName, Story story, String feedId, String tabGroup, String filterGroup) {
        trackStory("ExternalLinkOpened", story, "url", url, "source", sourceName, "sourceFeedId", feedId, "tabGroup", tabGroup, "filterGroup", filterGroup);
    }

    // Content

    public void didScroll(Activity activity, Point offset, Size contentSize) {
        for (Analytics provider : providers) {
            provider.didScroll(activity, offset, contentSize);
        }
    }

    public void trackScrollDepth(String bucketLabel, Story story) {
        trackStory("ScrollDepth", story, "depth", bucketLabel);
    }

    public void trackScrubberOpen(String feedId) {
        track("ScrubberOpen", "feedId", feedId);
    }

    public void trackScrubberClose(String feedId) {
        track("ScrubberClose", "feedId", feedId);
    }

    public void trackScrubberItemSelected(Story story, int index) {
        // The int is boxed and turned into text by String.valueOf, e.g. 3 becomes "3".
        trackStory("ScrubberItemSelected", story, "index", index);
    }

    public void trackScrubberSectionSelected(String section, String feedId) {
        track("ScrubberSectionSelected", "section", section, "feedId", feedId);
    }

    public void trackShare(String target, Story story, int indexInTimeline) {
        trackStory("Share", story, "target", target, "index", indexInTimeline);
    }

    public void trackSendJSONAnalyticsEvent(String json, Story story, String tabGroup, String filterGroup) {
        trackStory("JSONAnalyticsEvent", story, "payload", json, "tabGroup", tabGroup, "filterGroup", filterGroup);
    }

    public void trackSendTimelineAnalyticsEvent(String screenName, String payloadJson, String tabGroup, String filterGroup) {
        track("TimelineAnalyticsEvent", "screen", screenName, "payload", payloadJson, "tabGroup", tabGroup, "filterGroup", filterGroup);
    }

    // Paywall, store and sign-in

    public void trackPaywallDisplayed(Story story, String tabGroup, String filterGroup) {
        trackStory("PaywallDisplayed", story, "tabGroup", tabGroup, "filterGroup", filterGroup);
    }

    public void trackPaywallDismissed(Story story) {
        trackStory("PaywallDismissed", story);
    }

    public void trackSinglePurchaseSelected(String productId, Story story) {
        trackStory("SinglePurchaseSelected", story, "productId", productId);
    }

    public void trackSubscriptionClicked() {
        track("SubscriptionClicked");
    }

    public void trackLoginSelected(Story story, String source) {
        trackStory("LoginSelected", story, "source", source);
    }

    // Settings

    public void trackDarkModeToggle() {
        track("DarkModeToggle");
    }

    public void trackTimelineSetChosen(String option) {
        track("TimelineSetChosen", "option", option);
    }

    public void trackIconChanged(String newIconName) {
        track("IconChanged", "icon", newIconName);
    }

    // Editions and downloads

    public void trackEditionDownloadCancelled(String editionId) {
        track("EditionDownloadCancelled", "editionId", editionId);
    }

    public void trackEditionAutoArchived(String editionId) {
        track("EditionAutoArchived", "editionId", editionId);
    }

    public void trackEditionDeleted(String editionId) {
        track("EditionDeleted", "editionId", editionId);
    }

    public void trackDeleteAllEditions() {
        track("DeleteAllEditions");
    }

    public void trackDownloadStarted(String editionId, DownloadMethod method, String category) {
        // The enum becomes its constant name, e.g. DownloadMethod.Push becomes "Push". A null
        // method or category drops that key.
        track("DownloadStarted", "editionId", editionId, "method", method, "category", category);
    }

    public void trackDownloadCompleted(String editionId, DownloadMethod method, String category) {
        track("DownloadCompleted", "editionId", editionId, "method", method, "category", category);
    }

    public void trackDownloadFailed(String editionId, DownloadMethod method, String category, String message) {
        track("DownloadFailed", "editionId", editionId, "method", method, "category", category, "message", message);
    }

    // Audio

    public void trackAudioOfflineToggle(boolean enabled) {
        // The boolean is sent as "true" or "false".
        track("AudioOfflineToggle", "enabled", enabled);
    }

    public void trackAudioAddToQueue(AudioItem item) {
        // item is dereferenced directly and must not be null. A null title drops the key.
        track("AudioAddToQueue", "title", item.getTitle());
    }

    // Helpers

    private void track(String name, Object... keysAndValues) {
        // Passes a null story, so putStory adds no story keys.
        trackStory(name, null, keysAndValues);
    }

    private void trackStory(String name, Story story, Object... keysAndValues) {
        // A new map is built per event, but every provider receives the same instance, so a change
        // one provider makes is seen by the providers after it.
        Map<String, String> params = params(keysAndValues);
        putStory(params, story);
        for (Analytics provider : providers) {
            provider.trackEvent(name, params);
        }
    }

    /**
     * Pairs of key and value; null values are left out.
     */
    private static Map<String, String> params(Object... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        // Reads pairs while both halves exist, so a trailing key with no value is ignored. For
        // five arguments, pairs 0–1 and 2–3 are used and argument 4 is dropped.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                // Each key is cast to String, so a non-String key throws ClassCastException.
                // Values go through String.valueOf. A repeated key keeps its first position in the
                // LinkedHashMap and takes the last value.
                params.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
            }
        }
        return params;
    }

    private static void putStory(Map<String, String> params, Story story) {
        if (story != null) {
            // Added after the event's own pairs, so these keys come last in order and replace any
            // pair with the same name.
            params.put("storyId", story.getId());
            params.put("storyFeedId", story.getFeedId());
        }
    }
}
