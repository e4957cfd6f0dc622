/*
 * Shows the story timeline for one feed, whose reference comes from a view model shared with the
 * parent fragment, looked up by the id that create stores in the arguments. onCreate starts a
 * fetch, and its result is posted back to the main thread. handleResponse keeps the response only
 * when it succeeds, refreshes the page's timestamps and shows either the timeline or an error on
 * first load. Later fetches come from app foregrounding, the retry button and pull-to-refresh. A
 * bottom advert lives and dies with the view, and FeedTimelineBridge serves the update and
 * last-checked times to the page.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.ui.util.ScreenType;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.viewmodel.FeedResultViewModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedTimelineFragment extends TimelineFragment {
    /**
     * Bundle key under which create stores the feed id and onCreate reads it back; the other
     * arguments use plain string keys.
     */
    private final static String FEED_ID = "com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment.FEED_ID";

    private FeedResultViewModel viewModel = null;
    private FeedReference feedReference = null;
    /**
     * Starts as EMPTY so getStories and getTimelineInfo have something to read before the first
     * fetch returns; only successful responses replace it.
     */
    private StoriesFeed.Response storyFeedResponse = StoriesFeed.Response.EMPTY;
    /**
     * Becomes true on the first successful response and never goes back, so later failures never
     * switch to the error screen.
     */
    private boolean isContentReady = false;
    private DateFormat dateFormat;
    /**
     * Holds the dateTime and lastCheckedDateTime strings returned by
     * FeedTimelineBridge.updateTime; it is updated in place so the bridge always reads current
     * values.
     */
    private final JSONObject updateTimeInfo = new JSONObject();
    /**
     * True only between onCreateView and onDestroyView; the broadcast handlers registered in
     * onCreate do nothing outside that window.
     */
    private boolean hasCreatedView = false;
    private View adView = null;
    private ViewGroup adContainerView = null;
    protected String tabGroup = null;
    protected String filterGroup = null;

    /**
     * Does nothing without a feed reference, which happens when no feed id was passed or the view
     * model had none.
     */
    private void asyncDownload(boolean allowStale, final DownloadMethod downloadMethod) {
        if (feedReference == null) {
            return;
        }
        // With allowStale, the fetch uses a Timeout of 2 and may fall back to stale cached data;
        // otherwise it waits indefinitely under the standard HTTP policy.
        Timeout timeout = (allowStale) ? new Timeout(2) : Timeout.distantFuture;
        CachePolicy cachePolicy = (allowStale) ? CachePolicy.HTTP_STANDARD_STALE_FALLBACK : CachePolicy.HTTP_STANDARD;
        StoriesFeed.fetch(feedReference, cachePolicy, timeout, (StoriesFeed.Response response) ->
                new Handler(Looper.getMainLooper()).post(() -> {
                    handleResponse(response);
                    // Prefetch the feed's editions after a user-triggered refresh
                    if (downloadMethod != null && response.isSuccessful()) {
                        App.getEditionLibrary().prefetch(feedReference.identifier, downloadMethod);
                    }
                }));
    }

    public static Fragment create(String feedId, String timelineStoryId, Boolean retainCarouselState, String tabGroup, String filterGroup) {
        FeedTimelineFragment fragment = new FeedTimelineFragment();
        Bundle args = new Bundle();
        args.putString(FEED_ID, feedId);
        args.putString("TIMELINE_STORY_ID", timelineStoryId);
        args.putBoolean("RETAIN_CAROUSEL_STATE", retainCarouselState);
        args.putString("TAB_GROUP", tabGroup);
        args.putString("FILTER_GROUP", filterGroup);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A failed response still updates both timestamps but keeps the earlier stories. dateTime
     * comes from the response's own timestamp, while lastCheckedDateTime is the current time.
     */
    private void handleResponse(StoriesFeed.Response response) {
        boolean isSuccessful = response.isSuccessful();
        Date updateTime = new Date(response.getResponseTimestamp());
        App.getLog().i("Timeline updated: feedId:%s sent-%s changed-%s (%s)", getFeedId(), isContentReady, response.hasChanged(), this.dateFormat.format(updateTime));

        if (isSuccessful) {
            this.storyFeedResponse = response;
        }
        JSONUtils.put(this.updateTimeInfo, "dateTime", this.dateFormat.format(updateTime));
        JSONUtils.put(this.updateTimeInfo, "lastCheckedDateTime", this.dateFormat.format(new Date()));

        // Read before the spinner is cleared so updateTimeline can be told the update came from
        // "PullToRefresh".
        boolean isPerformingPullToRefresh = swipeRefresh != null && swipeRefresh.isRefreshing();
        if (isPerformingPullToRefresh) {
            swipeRefresh.setRefreshing(false);
        }

        // Only when the page has loaded; it runs the update script for updateTime so the page can
        // re-read the times through the bridge.
        if (isPageReady) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor(FeedTimelineBridge.SCRIPT_UPDATE_TIME), null);
        }
        updateTimeline(isPerformingPullToRefresh ? "PullToRefresh" : null);

        if (!isContentReady) {
            if (isSuccessful) {
                isContentReady = true;
                showTimeline();
            }
            else {
                showError();
            }
        }
    }

    /**
     * Takes the ad unit id from the feed's dfpAdUnitId, or else from the term of its dfpadunitid
     * category. No ad is made when neither exists or when the user's disable_adverts attribute is
     * "true".
     */
    private void initAd() {
        if (feedReference == null || App.getAdProvider() == null) {
            return;
        }

        String dfpAdUnitId = feedReference.dfpAdUnitId;
        if (TextUtils.isEmpty(dfpAdUnitId)) {
            Category dfpAdUnitIdCategory = feedReference.categoryWithScheme("http://schema.pugpig.com/dfpadunitid");
            if (dfpAdUnitIdCategory != null) {
                dfpAdUnitId = dfpAdUnitIdCategory.term;
            }
        }
        if (TextUtils.isEmpty(dfpAdUnitId)) {
            return;
        }
        // Check if user info requires adverts to be disabled for everything
        final String isDisableAdverts = App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts");
        if ("true".equals(isDisableAdverts)) {
            return;
        }

        final Bundle bundle = new Bundle();
        bundle.putString("platform", "app");
        bundle.putString("site", "mobile");
        bundle.putString("position", "bottom_leaderboard");
        // Taxonomy entries are added after the fixed keys, so a taxonomy key named platform, site
        // or position replaces the fixed value.
        Map<String, String[]> taxonomy = feedReference.taxonomy();
        for (String key : taxonomy.keySet()) {
            bundle.putStringArray(key, taxonomy.get(key));
        }
        // The listener relies on adContainerView, which onCreateView sets before calling initAd; a
        // failed load hides the container.
        adView = App.getAdProvider().adViewForId(getActivity(), dfpAdUnitId, bundle, new AdProvider.AdListener() {
            @Override
            public void onAdLoaded() {
                adContainerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailed() {
                adContainerView.setVisibility(View.GONE);
            }
        });
        // A null adView leaves the container empty and without the theme background.
        if (adView != null) {
            adContainerView.addView(adView);
            adContainerView.setBackgroundColor(App.getTheme().timeline_ad_background_colour);
        }
    }

    @Override
    protected String getAnalyticsFilterGroup() {
        return this.filterGroup;
    }

    @Override
    protected String getAnalyticsScreenName() {
        // viewModel is assigned in onCreate, so this must not be called earlier.
        return this.viewModel.getAnalyticsScreenName(getFeedId());
    }

    @Override
    protected String getAnalyticsTabGroup() {
        return this.tabGroup;
    }

    @Override
    String getFeedId() {
        return feedReference != null ? feedReference.identifier : null;
    }

    @Override
    FeedReference getFeedReference() {
        return feedReference;
    }

    @Override
    protected JSONArray getStories() {
        return this.storyFeedResponse.getStories();
    }

    @Override
    protected TimelineFragment.TimelineBridge getTimelineBridge() {
        // Each call builds a new bridge carrying the current tab and filter groups for analytics.
        TimelineFragment.TimelineBridge timelineBridge = new FeedTimelineBridge();
        timelineBridge.setAnalyticsProperties(getAnalyticsTabGroup(), getAnalyticsFilterGroup());
        return timelineBridge;
    }

    @Override
    protected Map<String, JSONObject> getTimelineInfo() {
        // Keys appear only when there is data: feedReference needs a reference, and metadata is
        // left out when the response metadata is empty.
        Map<String, JSONObject> timelineInfo = new HashMap<>();
        if (feedReference != null) {
            timelineInfo.put("feedReference", feedReference.rawEntry);
        }
        JSONObject responseMetadata = storyFeedResponse.getMetadata();
        if (responseMetadata.length() > 0) {
            timelineInfo.put("metadata", responseMetadata);
        }

        return timelineInfo;
    }

    @Override
    String getTitle() {
        if (feedReference != null) {
            // For example, a draft feed titled "News" gives "[Draft] News"; with no reference the
            // title is empty.
            return feedReference.isDraft ? "[Draft] " + feedReference.title : feedReference.title;
        }
        return "";
    }

    @Override
    protected String getType() {
        return ScreenType.Timeline.name();
    }

    @Override
    protected URLRewriter getUrlRewriter() {
        // Falls back to the app-wide rewriter when no feed reference was resolved.
        return feedReference != null ? feedReference.urlRewriter : App.getURLWriter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String feedId = null;
        if (getArguments() != null) {
            feedId = getArguments().getString(FEED_ID);
        }

        // requireParentFragment throws if this fragment is not nested, so it must be hosted inside
        // a parent fragment that owns FeedResultViewModel.
        this.viewModel = new ViewModelProvider(requireParentFragment()).get(FeedResultViewModel.class);
        feedReference = feedId != null ? viewModel.getFeedReference(feedId) : null;
        tabGroup = (getArguments() != null) ? getArguments().getString("TAB_GROUP") : null;
        filterGroup = (getArguments() != null) ? getArguments().getString("FILTER_GROUP") : null;

        // The fetch starts before dateFormat is built. This works because handleResponse runs in a
        // later main-thread message, after onCreate has returned.
        asyncDownload(true, null);
        this.broadcastReceiverActions.put(AppBroadcastReceiver.Action.ApplicationForegrounded, (payload) -> {
            if (this.hasCreatedView) { // only do this if we have created our view
                asyncDownload(true, null); // force a download to grab latest data on foreground
            }
        });
        this.broadcastReceiverActions.put(AppBroadcastReceiver.Action.SessionExpired, (payload) -> {
            if (this.hasCreatedView) {
                reloadWebView();
            }
        });
        // Timestamps use UTC with a literal Z suffix, matching the ISO 8601 form the page
        // receives.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both times start as now so the bridge has values before any response arrives.
        JSONUtils.put(this.updateTimeInfo, "dateTime", this.dateFormat.format(new Date()));
        JSONUtils.put(this.updateTimeInfo, "lastCheckedDateTime", this.dateFormat.format(new Date()));

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView creates webView and swipeRefresh, which are used below.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Ads
        if (App.getAdProvider() != null) {
            App.getAdProvider().registerWebAdView(webView);
        }
        adContainerView = rootView.findViewById(R.id.timeline_advert_container);
        initAd();

        // Pull to Refresh
        swipeRefresh.setColorSchemeColors(App.getTheme().getTimeline_pull_to_refresh_icon_colour());
        swipeRefresh.setProgressBackgroundColorSchemeColor(App.getTheme().getTimeline_pull_to_refresh_background_colour());
        // A manual refresh skips the stale fallback and passes DownloadMethod.User, so a
        // successful result also prefetches the feed's editions.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(true);
            App.getAnalytics().trackTimelinePullToRefresh(getFeedId(), getAnalyticsTabGroup(), getAnalyticsFilterGroup());
            asyncDownload(false, DownloadMethod.User);
        });

        hasCreatedView = true;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener and the flag stops refreshes and broadcast reloads from acting on
        // a destroyed view until the next onCreateView.
        swipeRefresh.setOnRefreshListener(null);
        hasCreatedView = false;

        // adView is only ever set when an ad provider exists, so the provider is non-null here;
        // nulling adView lets the next initAd start fresh.
        if (adView != null && adContainerView != null) {
            App.getAdProvider().destroyAdView(adView);
            adContainerView.removeAllViews();
            adView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRetryButtonClicked() {
        // Retry uses the stale-allowed fetch, like the initial load.
        asyncDownload(true, null);
        super.onRetryButtonClicked();
    }

    @Override
    protected void showTimeline() {
        // Both flags must be set: isContentReady from a successful response and isTimelineReady
        // from the base class. Pull-to-refresh is enabled only once the timeline is shown.
        if (isContentReady && isTimelineReady) {
            super.showTimeline();
            swipeRefresh.setEnabled(true);
        }
    }


    // ===============================================================================================================
    // MARK: - Timeline Events
    // ===============================================================================================================

    private int totalScrolledY = 0;
    /**
     * Adds up absolute scroll deltas in both directions and marks the feed viewed once the total
     * passes half the screen's major size. For example, on a 2000 px screen, scrolling 600 down
     * and then 500 up totals 1100, which is over 1000. The total is never reset, and once the feed
     * is marked viewed the check no longer runs.
     */
    @Override
    protected void timelineDidScrollY(int oldY, int newY) {
        String feedId = getFeedId();

        // Mark the feed as viewed once the user has scrolled half a screen
        if (!TextUtils.isEmpty(feedId) && !FeedReference.hasViewedFeed(feedId)) {
            totalScrolledY += Math.abs(oldY - newY);
            int majorScreenSize = App.getDevice().getScreenMajorSize();
            if (totalScrolledY > majorScreenSize / 2) {
                FeedReference.setFeedViewed(feedId);
            }

        }
    }

    // ===============================================================================================================
    // MARK: - Timeline Bridge
    // ===============================================================================================================

    class FeedTimelineBridge extends TimelineBridge {
        /**
         * Name passed to getUpdateScriptFor in handleResponse; it matches the updateTime method
         * the page calls.
         */
        protected final static String SCRIPT_UPDATE_TIME = "updateTime";

        @JavascriptInterface
        public String updateTime() {
            // Returns the JSON text of updateTimeInfo, holding the dateTime and
            // lastCheckedDateTime strings.
            return updateTimeInfo.toString();

        }
    }
}
