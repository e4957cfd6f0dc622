/*
 * Hosts a web-based timeline page inside a WebView and connects it to native code through a
 * TimelineBridge object, which the page's JavaScript reaches under the name "pugpigBridgeService".
 * Subclasses supply the feed id, stories, extra timeline info and URL rewriter, and the page pulls
 * these through timelineInfo() and stories(). Loading runs onCreateView, then initTimeline, then
 * reloadWebView. A watchdog started on the first onPageFinished, or an error for the page's own
 * URL, shows the error view unless the page has already called timelineIsReady. Broadcasts and
 * auth changes push update scripts into the page. shouldViewWidget makes paywall decisions and can
 * open the paywall screen or add a banner fragment.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TimelineFragment extends Fragment {
    /**
     * Argument keys for the fragment's Bundle; onCreate reads TIMELINE_STORY_ID and
     * RETAIN_CAROUSEL_STATE.
     */
    public static final String TIMELINE_STORY_ID = "TIMELINE_STORY_ID";
    public static final String TAB_GROUP = "TAB_GROUP";
    public static final String FILTER_GROUP = "FILTER_GROUP";
    public static final String RETAIN_CAROUSEL_STATE = "RETAIN_CAROUSEL_STATE";

    // After this many millis we'll assume something as gone wrong loading the timeline and will show a message
    private static final int timelineGuardTimeout = 10_000;
    /**
     * Null unless the arguments carry TIMELINE_STORY_ID; when set, timelineInfo appends it to
     * sourceURL as a "#id" fragment.
     */
    protected String timelineStoryId = null;
    /**
     * Read from the arguments in onCreate (false when absent) and passed on to ContentActivity
     * when an article is opened.
     */
    protected boolean retainCarouselState = false;

    /**
     * Holds the paywall banner fragment; made visible when a banner is added and set to GONE once
     * the user is authorised for that feed.
     */
    private ViewGroup paywallOverlayContainerView = null;

    protected WebView webView = null;
    protected SwipeRefreshLayout swipeRefresh;
    private LoadingErrorViewHelper errorViewHelper = null;
    private LoadingMaskHelper loadingMaskHelper;

    /**
     * isPageReady lets the watchdog be scheduled once per load even if onPageFinished fires again;
     * isTimelineReady is set by the page through timelineIsReady and stops both error paths.
     * reloadWebView clears both.
     */
    protected boolean isPageReady = false;
    protected boolean isTimelineReady = false;
    /**
     * The watchdog last posted on the WebView, kept so reloadWebView can remove it before a new
     * load.
     */
    private Runnable loadWatchdog;

    /**
     * Filled in onCreate and then handed to AppBroadcastReceiver.register, so entries must be in
     * place before that call.
     */
    protected HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastReceiverActions = new HashMap<>();
    private AppBroadcastReceiver broadcastReceiver;

    /**
     * Tag under which the banner fragment is placed in the child fragment manager, so a later
     * replace swaps it out.
     */
    final String PAYWALL_BANNER_TAG = "com.altero.pugpigbolt.ui.fragment.TimelineFragment.PAYWALL_BANNER_TAG";

    /**
     * Set when a banner is shown and run by the auth listener; it hides the banner and clears
     * itself and paywallBannerId once the user is authorised for that feed.
     */
    Runnable onAuthChangePaywallBanner = null;
    /**
     * Feed id of the banner currently shown; a story from the same feed does not add the banner
     * again.
     */
    private String paywallBannerId = null;

    abstract String getTitle();
    protected abstract String getType();
    protected abstract String getAnalyticsScreenName();

    abstract String getFeedId();
    abstract FeedReference getFeedReference();

    /**
     * Builds the analytics screen name from the type, e.g. type "saved" gives "/saved".
     */
    private String getScreenName() {
        return "/" + getType();
    }

    protected abstract URLRewriter getUrlRewriter();
    /**
     * Returns an empty string when there is no feed id; otherwise, e.g. for feed "news", it
     * returns the rewriter's sourceURL of "/t/news".
     */
    private String getSourceUrl() {
        // this is the url used by Javascript to know where the timeline is originating from.
        String sourceUrl = "";
        String feedid = getFeedId();
        if(!TextUtils.isEmpty(feedid)){
            sourceUrl = getUrlRewriter().sourceURL(String.format("/t/%s", feedid));
        }

        return sourceUrl;
    }

    protected abstract String getAnalyticsTabGroup();
    protected abstract String getAnalyticsFilterGroup();

    protected abstract JSONArray getStories();

    protected abstract Map<String, JSONObject> getTimelineInfo();

    /**
     * -1 means there is no WebView yet, as distinct from a real offset of 0 at the top.
     */
    public int getScrollYPosition() {
        return webView != null ? webView.getScrollY() : -1;
    }

    protected class TimelineBridge extends PugpigBridgeService {
        protected static final String SCRIPT_STORIES = "stories";

        @JavascriptInterface
        public void timelineIsReady(String value) {
            // A null value or a fragment no longer attached to an activity is ignored, because
            // runOnUiThread needs the activity.
            if (value != null && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    JSONObject json = JSONUtils.parse(value);
                    App.getLog().d("Timeline %s successfully loaded content (v %s)", getFeedId(), json.optString("version"));

                    // Once ready, the watchdog and load-error handlers no longer show the error
                    // view. onPause only pauses a ready timeline, so a timeline that becomes ready
                    // while the fragment is paused is paused here.
                    isTimelineReady = true;
                    if (!isResumed()) {
                        // don't keep running in the background
                        webView.onPause();
                    }

                    // Hides the loading mask so the now-ready page shows.
                    showTimeline();
                });

            }
        }

        @JavascriptInterface
        public String timelineInfo() {
            // Builds a JSON array of quoted stylesheet URLs by hand, each passed through
            // localizeURLForTimeline; two URLs give ["u1","u2"] and an empty list gives [].
            StringBuilder themeURLs = new StringBuilder();
            themeURLs.append('[');
            boolean isFirst = true;
            for (URL url : App.getConfig().timelineCSSURLs) {
                if (!isFirst) {
                    themeURLs.append(',');
                }
                themeURLs.append('"');
                themeURLs.append(localizeURLForTimeline(url));
                themeURLs.append('"');
                isFirst = false;
            }
            themeURLs.append(']');

            String sourceUrl = getSourceUrl();
            // E.g. source "…/t/news" with story id "42" becomes "…/t/news#42"; with no feed id it
            // becomes "#42".
            if(timelineStoryId != null){ // append the story id as the url fragment
                sourceUrl = String.format("%s#%s", sourceUrl, timelineStoryId);
            }

            // The base object has themeURL, sourceURL, timelineType and debugLogs. debugLogs is
            // true in debug mode or when the user log level is at least DEBUG.
            JSONObject json = JSONUtils.parse("{\"themeURL\": " + themeURLs + //
                    ", \"sourceURL\": \"" + sourceUrl + //
                    "\",\"timelineType\": \"" + getType() + //
                    "\",\"debugLogs\": " + (AppUtils.isDebugMode() || App.getLog().getUserLogLevel().atLeast(Log.LogLevel.DEBUG)) +
                    "}");
            // The subclass's extra entries are added on top of the base keys.
            for (Map.Entry<String, JSONObject> entry : getTimelineInfo().entrySet())
                JSONUtils.put(json, entry.getKey(), entry.getValue());
            return json.toString();
        }

        @JavascriptInterface
        public String stories() {
            // Wraps the subclass's array as {"stories": [...]}, using JSONArray's own string form.
            return "{\"stories\": " + getStories() + "}";
        }


        @Override
        @JavascriptInterface
        public void openAudioPlayer() {
            AudioPlayerActivity.start(getContext());
        }

        /**
         * Handle playAudio payload. The payload must have a "url" and may carry
         * the related story under "story".
         *
         * @param payload JSON payload
         */
        @Override
        @JavascriptInterface
        public void playAudio(String payload) {
            // Each guard (empty payload, no "url", no activity) returns without playing. The story
            // stays null unless the payload has a "story" object.
            if (TextUtils.isEmpty(payload)) {
                return;
            }
            JSONObject payloadJson = JSONUtils.parse(payload);
            if (TextUtils.isEmpty(payloadJson.optString("url"))) {
                return;
            }

            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            Story story = null;

            JSONObject jsonStory = payloadJson.optJSONObject("story");

            if (jsonStory != null) {
                story = new Story(jsonStory);
            }

            AudioUtil.handleAudioPayload(activity, story, payloadJson);
        }


        @JavascriptInterface
        public void clearForwardTouchesWithin() {
            // The layout's timeline view must be a BoltWebView for the cast; clearing removes
            // every touch area the page asked the WebView to take.
            if (webView != null) {
                ((BoltWebView)webView).clearStealTouchAreas();
            }
        }

        @JavascriptInterface
        public void forwardTouchesWithin(String touchAreaChain) {
            // Adds touch areas described by the page's JSON chain, inside which the WebView takes
            // touches itself.
            if (webView != null) {
                ((BoltWebView)webView).addStealTouchAreasFromJson(touchAreaChain);
            }
        }

        @JavascriptInterface
        public void viewArticle(String story) {
            // A locked story with no URL opens the paywall screen; a locked story that has a URL,
            // or any unlocked story, opens ContentActivity with the raw JSON string rather than
            // the parsed Story.
            if (story != null) {
                Story s = new Story(story);
                if (App.getPaywallManager().isLocked(s) && TextUtils.isEmpty(s.getUrl())) {
                    PaywallActivity.start(getActivity(), s, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
                }
                else {
                    ContentActivity.start(getActivity(), getScreenName(), getFeedId(), getFeedReference(), story, retainCarouselState);
                }
            }
        }

        @Override
        @JavascriptInterface
        public void trackAnalyticsEvent(String payload) {
            // Forwards the page's raw payload together with the screen name and analytics groups.
            App.getAnalytics().trackSendTimelineAnalyticsEvent(getScreenName(), payload, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
        }


        @JavascriptInterface
        public String shouldViewWidget(String storyPayload) {
            if (storyPayload != null) {
                Story story = new Story(storyPayload);
                if (!TextUtils.isEmpty(story.getId())) {
                    PaywallManager paywallManager = App.getPaywallManager();
                    // The story is marked as read with the paywall manager before the lock check.
                    paywallManager.read(story);
                    if (paywallManager.isLocked(story)) {
                        // Posted to the main looper because the bridge runs off the UI thread; the
                        // activity is fetched again when the post runs, since the fragment may
                        // have detached by then.
                        Handler mainThread = new Handler(Looper.getMainLooper());
                        mainThread.post(() -> {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                PaywallActivity.start(activity, story, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
                            }
                        });
                        return "false";
                    }
                    else if (paywallManager.isPaywallUnlocked(story)) {
                        String thisPaywallBannerId = story.getFeedId();
                        // Checked before posting to skip needless posts, and again inside the post
                        // because paywallBannerId is only set on the main thread and may have
                        // changed in between.
                        if (!thisPaywallBannerId.equals(paywallBannerId))
                        {
                            Handler mainThread = new Handler(Looper.getMainLooper());
                            mainThread.post(() -> {
                                if (!thisPaywallBannerId.equals(paywallBannerId))
                                {
                                    Fragment fragment = App.getPaywallManager().
                                            getBannerFragment(story);
                                    // With no banner fragment nothing is shown and paywallBannerId
                                    // stays unchanged, so a later story from that feed tries
                                    // again.
                                    if (fragment != null)
                                    {
                                        paywallBannerId = thisPaywallBannerId;
                                        paywallOverlayContainerView.setVisibility(View.VISIBLE);
                                        getChildFragmentManager().
                                            beginTransaction().
                                            replace(R.id.paywall_banner_container, fragment,
                                                PAYWALL_BANNER_TAG).
                                            commit();

                                        onAuthChangePaywallBanner = () -> {
                                            // Reads paywallBannerId when it runs, so it checks
                                            // whichever feed's banner is showing then.
                                            if (App.getAuth().isAuthorisedForFeed(paywallBannerId))
                                            {
                                                paywallOverlayContainerView.setVisibility(
                                                        View.GONE);
                                                onAuthChangePaywallBanner = null;
                                                paywallBannerId = null;
                                            }
                                        };
                                    }
                                }
                            });
                        }
                    }
                    return "true";
                }
            }

            return "false";
        }
    }

    /**
     * Timeline stylesheet URLs are given to the page in the rewriter's noxyURL form, the same form
     * used to load the timeline HTML.
     */
    private String localizeURLForTimeline(URL url) {
        return getUrlRewriter().noxyURL(url.toExternalForm());
    }

    /**
     * Subclasses can override this to expose a bridge subclass; the analytics tab and filter
     * groups are set on each new bridge.
     */
    protected TimelineBridge getTimelineBridge() {
        TimelineBridge timelineBridge = new TimelineBridge();
        timelineBridge.setAnalyticsProperties(getAnalyticsTabGroup(), getAnalyticsFilterGroup());
        return timelineBridge;
    }

    /**
     * The bridge and client are installed before reloadWebView starts the load, so the first page
     * already sees them.
     */
    private void initTimeline() {
        WebViewHelper.configureWebView(getActivity(), webView, getTitle(), false);

        // "pugpigBridgeService" is the global name the page's JavaScript uses to reach the bridge.
        webView.addJavascriptInterface(getTimelineBridge(), "pugpigBridgeService");

        // Forwards each vertical scroll, new and old offset, to the timelineDidScrollY hook.
        webView.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> timelineDidScrollY(scrollY, oldY));
        webView.setWebViewClient(new WebViewHelperClient() {
            // Runs 10 seconds after the first onPageFinished; e.g. a page that finishes loading
            // but never calls timelineIsReady within 10 seconds gets the error view.
            void onLoadWatchdog() {
                if (!isTimelineReady) {
                    App.getLog().d("Timeline %s failed to load content (watchdog) - should reset timelines?", getFeedId());
                    showError();
                }
            }

            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                // The font size is injected when the page first becomes visible and again when it
                // finishes loading.
                super.onPageCommitVisible(webView, url);
                // inject the font size as soon as the page becomes visible
                WebViewHelper.injectFontSize(webView, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewHelper.injectFontSize(view, url);

                // Only the first onPageFinished of a load schedules the watchdog, and not at all
                // if the page reported ready earlier.
                if (!isPageReady) {
                    isPageReady = true;
                    if (!isTimelineReady) {
                        // The runnable is stored so reloadWebView can cancel it.
                        webView.postDelayed(loadWatchdog = this::onLoadWatchdog, timelineGuardTimeout);
                    }
                }
            }

            @Override
            public void onWebViewReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onWebViewReceivedError(webView, errorCode, description, failingUrl);
                App.getLog().i("Timeline load error %d %s / %s", errorCode, description, failingUrl);
                String currentUrl = webView.getUrl();

                // Only an error for the page's own URL (failingUrl equal to the current URL) counts;
                // failures of sub-resources are ignored, as is any error after the timeline is
                // ready.
                if (!isTimelineReady && currentUrl != null && currentUrl.equals(failingUrl)) {
                    showError();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String analyticsTabGroup = getAnalyticsTabGroup();
                String analyticsFilterGroup = getAnalyticsFilterGroup();
                // Link handling is left to the shared client logic, tagged with this timeline's
                // type and analytics groups as the deep-link source.
                return standardShouldOverrideUrlLoading(getActivity(), view, request, new App.DeepLinkSource(getType(), null, analyticsTabGroup, analyticsFilterGroup));
            }
        });

        reloadWebView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments the story id stays null and carousel retention stays false.
        timelineStoryId = getArguments() != null ? getArguments().getString(TIMELINE_STORY_ID) : null;
        retainCarouselState = getArguments() != null && getArguments().getBoolean(RETAIN_CAROUSEL_STATE);

        // Read and saved state changes are pushed into the page as update scripts; the text-size
        // change re-injects the font size.
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.StoryMarkedRead, bundle -> updateTimelineReadStories());
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SavedTimelineUpdated, bundle -> updateTimelineSavedStories());
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.TextSizeChanged, new IRunnableWith<Bundle>() {
            @Override
            public void run(Bundle bundle) {
                // Font size is only re-injected once the timeline is ready; before that the
                // page-load callbacks inject it.
                if(isTimelineReady == true) {
                    if(webView != null){
                        WebViewHelper.injectFontSize(webView, webView.getUrl());
                    }

                }

            }
        });
        // Registered with the application context in onCreate and unregistered in onDestroy, so it
        // spans the fragment's whole life rather than its view's.
        broadcastReceiver = AppBroadcastReceiver.register(App.getContext(), broadcastReceiverActions);

        super.onCreate(savedInstanceState);
    }

    private void updateTimelineReadStories() {
        // Mark timeline stories as read in JavaScript
        if (webView != null) {
            // Evaluated with a null callback, so any value the script returns is ignored.
            String script = PugpigBridgeService.getUpdateScriptFor("readStories");
            webView.evaluateJavascript(script, null);
        }
    }

    private void updateTimelineSavedStories() {
        // Update saved timeline stories in JavaScript
        if (webView != null) {
            String script = PugpigBridgeService.getUpdateScriptFor("savedStories");
            webView.evaluateJavascript(script, null);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_timeline, container, false);

        // A view made again for the same fragment replaces the earlier WebView, which is destroyed.
        if (webView != null) {
            webView.destroy();
        }
        webView = rootView.findViewById(R.id.timeline_webview);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        // Pull-to-refresh starts disabled.
        swipeRefresh.setEnabled(false);

        paywallOverlayContainerView = rootView.findViewById(R.id.paywall_banner_container);

        // The error view is styled from the theme here; showError sets its message, which depends
        // on connectivity.
        errorViewHelper = new LoadingErrorViewHelper(rootView.findViewById(R.id.timeline_error));
        errorViewHelper.title.setTextColor(App.getTheme().getTimeline_error_intro_text_colour());
        errorViewHelper.title.setTypeface(App.getTheme().getTimeline_error_intro_font());

        errorViewHelper.title.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_title));

        errorViewHelper.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());
        errorViewHelper.message.setTypeface(App.getTheme().getTimeline_error_description_font());

        errorViewHelper.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
        errorViewHelper.retryButton.setBackgroundTintList(ColorStateList.valueOf(App.getTheme().getTimeline_error_retry_button_background_colour()));
        // Retry stops any load in progress and starts a fresh one through reloadWebView.
        errorViewHelper.retryButton.setOnClickListener(v -> onRetryButtonClicked());
        errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.timeline_loading_error_retry));
        errorViewHelper.retryButton.setTypeface(App.getTheme().getTimeline_error_retry_button_font());
        // The mask uses the timeline background colour and is shown at once; showTimeline or
        // showError hides it.
        loadingMaskHelper = new LoadingMaskHelper(rootView.findViewById(R.id.loading_mask), App.getTheme().getTimeline_backgroundColour());

        loadingMaskHelper.show();

        // Must run after the helpers above are assigned, because reloadWebView shows and hides
        // them.
        initTimeline();

        // Keyed by this fragment's hashCode so onDestroy can remove the same listener; each auth
        // change pushes both authorisation updates to the page.
        App.getAuth().addOnAuthChanged(hashCode(), (status) -> {
            // If any timeline elements need updating because of
            // auth state status, they should react to this specific javascript function
            String script = PugpigBridgeService.getUpdateScriptFor("authorisationStatus");
            webView.evaluateJavascript(script, null);

            // If any timeline elements need updating because of issue
            // auth state status, they should react to this specific javascript function
            String issueScript = PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus");
            webView.evaluateJavascript(issueScript, null);

            // Some auth states also require the paywall banner to update
            Runnable onAuthChange  = onAuthChangePaywallBanner;
            if (onAuthChange != null)
            {
                onAuthChange.run();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The WebView is taken out of its parent before being destroyed, and the auth listener is
        // removed by the same key it was added with.
        if (broadcastReceiver != null) {
            broadcastReceiver.unregister();
        }
        if (loadingMaskHelper != null) {
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }


        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        }

        App.getAuth().removeOnAuthChanged(hashCode());

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A timeline that is still loading is not paused, so it can finish and report ready;
        // timelineIsReady pauses it then if the fragment is not resumed.
        if (webView != null && isTimelineReady) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is reported to analytics on every resume, not only the first.
        App.getAnalytics().setScreen(getActivity(), getAnalyticsScreenName(), getFeedId(), null, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
        if (webView != null) {
            webView.onResume();
        }
    }

    protected void onRetryButtonClicked() {
        webView.stopLoading();
        reloadWebView();
    }

    /**
     * Shared by the first load and retries: it resets state, hides the error view, shows the mask
     * and loads the timeline HTML through the rewriter.
     */
    protected void reloadWebView()
    {
        // Both flags are reset, and an earlier load's watchdog dropped, so the watchdog and
        // ready handling start over for this load.
        isPageReady = false;
        isTimelineReady = false;
        webView.removeCallbacks(loadWatchdog);

        if (errorViewHelper != null) {
            errorViewHelper.hide();
        }
        if (loadingMaskHelper != null) {
            loadingMaskHelper.show();
        }

        URLRewriter urlRewriter = getUrlRewriter();
        webView.loadUrl(urlRewriter.noxyURL(App.getBoltTimelineHtmlUrl()));
    }

    public void scrollToTop() {
        // Scrolls the WebView itself to its origin.
        webView.scrollTo(0, 0);
    }

    /**
     * Called when the internal webview scrolls.  Offset is the same as
     * getScrollY.
     * @param offset new vertical scroll offset
     * @param oldOffset previous vertical scroll offset
     */
    protected void timelineDidScrollY(int offset, int oldOffset)
    {
        // base implementation does nothing
    }

    /**
     * Tells JS to update the timeline stories.
     * Pass null to get the full update.
     * @param action update action passed to the timeline, or null.
     */
    protected void updateTimeline(String action) {
        // Nothing happens without a WebView. E.g. action "refresh" is quoted by JSONObject.quote
        // and formatted into { 'updateAction': "refresh" }; Locale.US keeps the formatting fixed
        // whatever the device locale.
        if (webView != null) {
            String script = null;
            if (action == null) {
                script = PugpigBridgeService.getUpdateScriptFor("stories");
            } else {
                String jsonfmt = "{ 'updateAction': %s }";
                String jsonparam = JSONObject.quote(action);
                String json = String.format(Locale.US, jsonfmt, jsonparam);
                script = PugpigBridgeService.getUpdateScriptFor("stories", json);
            }
            webView.evaluateJavascript(script, null);
        }
    }

    protected void showError() {
        // Does nothing if the error view is already visible, so the watchdog and a load error
        // cannot show it twice. It shows a timeout message when the device is connected and an
        // offline message otherwise, then replaces the page with about:blank.
        if (errorViewHelper != null && !errorViewHelper.isVisible()) {
            if (loadingMaskHelper != null) {
                loadingMaskHelper.hide();
            }
            errorViewHelper.message.setText(StringUtils.getLocalisableString(App.getDevice().isConnected() ? R.string.timeline_loading_error_readytimeout : R.string.not_online_message));
            errorViewHelper.fadeIn();
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
    }

    /**
     * Only hides the loading mask; the WebView content is already in place.
     */
    protected void showTimeline() {
        if (loadingMaskHelper != null) {
            loadingMaskHelper.hide();
        }
    }
}
