/*
 * Hosts one BoltWebView showing a story URL, and ties page loading, scroll-driven appbar showing
 * and hiding, scroll-depth analytics and a JavaScript bridge to a ContentViewDelegate.
 * onFinishInflate finds the web view and installs the client; setDelegate must come before
 * setContentUrl, which calls the delegate, configures the view and loads the page unless
 * resource-intensive mode defers that to onResume. The first page start or finish runs showContent
 * once, which installs the scroll listeners and reports readiness. Both scroll listeners share
 * eventTimestamp to mute toggling for a short time, and onDestroy turns the recorded scroll extent
 * into a depth event.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.UriUtils;

import org.json.JSONObject;

public class ContentWebLayout extends ConstraintLayout implements ContentView {

    /**
     * After each appbar toggle, eventTimestamp is pushed this far ahead so that scroll events in
     * the next 500 ms are ignored.
     */
    private final long idleDelay = 500; // in milliseconds
    private ContentViewDelegate delegate;
    /**
     * Either the time of the last handled scroll event or a future time until which scroll events
     * are ignored; it starts at 0.
     */
    private long eventTimestamp;
    /**
     * The value -1 means no bottom overscroll has been seen; otherwise it holds the scrollY of the
     * latest bottom overscroll, and no code shown here sets it back to -1.
     */
    private int overScrollY = -1;
    /**
     * Set by onPause when no activity is in the foreground, so that onResume knows the web view
     * was paused and must resume it.
     */
    boolean isInBackground = false;
    /**
     * Guards showContent so its listeners and the onContentReady call happen once per layout.
     */
    private boolean hasShownContents;
    private String url;
    private Story story;
    private BoltWebView webView;
    /**
     * A null value is reported to the page as "none".
     */
    private BoltConfig.Paywall.PaywallType paywallState = null;
    /**
     * In this mode the page is not loaded by setContentUrl; it is swapped for a blank page on
     * pause and reloaded on resume.
     */
    private boolean isResourceIntensive = false;

    // For tracking scroll depth
    private boolean hasScrolled = false;
    /**
     * The largest bottom-of-viewport offset seen in pixels; it only grows.
     */
    private float maxScrollOffset = 0;
    /**
     * The latest content height in device pixels; it stays 0 until the first scroll event.
     */
    private float lastContentHeight = 0;

    public ContentWebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Falls back to 0 when the delegate has no activity; the delegate itself must be set.
     */
    private int getAppbarHeight() {
        ContentActivity contentActivity = delegate.contentActivity();
        return (contentActivity != null) ? contentActivity.getAppbar().getHeight() : 0;
    }

    /**
     * The URL gets config query parameters added first, and config redirects are applied to that
     * result; nothing loads while url is null.
     */
    private void loadUrl() {
        if (url != null) {
            String initialUrl = WebViewHelper.injectConfigQueryParamsForUrl(url);
            String currentUrl = App.getConfig().applyRedirects(initialUrl);
            webView.loadBoltUrl(currentUrl);
        }
    }

    /**
     * Both onPageStarted and onPageFinished call this, and only the first call does anything;
     * image viewing is enabled one second later, and the delegate must be set.
     */
    private void showContent() {
        if (!hasShownContents) {
            hasShownContents = true;
            postDelayed(() -> ImageGalleryActivity.enableImageViewingForWebView(webView), 1000);
            webView.setOnOverScrolledListener(new BoltWebView.OnOverScrolledListener() {
                // These flags stop repeat handling while the view stays clamped at the same edge
                // across successive callbacks.
                private boolean previouslyOverScrolledTop = false;
                private boolean previouslyOverScrolledBottom = false;
                @Override
                public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                    if (delegate == null) {
                        return;
                    }
                    // A vertical clamp at scrollY 0 means the user pulled past the top, so the
                    // appbar is shown and scroll handling is muted for idleDelay.
                    boolean overScrolledTop = clampedY && scrollY == 0;
                    if (overScrolledTop && previouslyOverScrolledTop) return;
                    previouslyOverScrolledTop = overScrolledTop;
                    if (overScrolledTop) {
                        delegate.showAppbar(true);
                        eventTimestamp = System.currentTimeMillis() + idleDelay;
                    } else {
                        // A clamp at a positive scrollY is a pull past the bottom, and the appbar
                        // hides only when that position exceeds the appbar height.
                        boolean overScrolledBottom = clampedY && scrollY > 0;
                        if (overScrolledBottom && previouslyOverScrolledBottom) return;
                        previouslyOverScrolledBottom = overScrolledBottom;
                        if (overScrolledBottom) {
                            overScrollY = scrollY;
                            if (overScrollY > getAppbarHeight()) {
                                eventTimestamp = System.currentTimeMillis() + idleDelay;
                                delegate.showAppbar(false);
                            }
                        }
                    }
                }
            });
            webView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (!hasScrolled) {
                    hasScrolled = true;
                }
                if (delegate == null) {
                    return;
                }
                long now = System.currentTimeMillis();
                float ratio = App.getDevice().density();
                // content size is scaled by the device density
                Point scrolledOffset = new Point(scrollX, scrollY);
                // getContentHeight is in CSS pixels, so content 2000 high on a density 2.5 device
                // becomes 5000 device pixels, matching the units of scrollY.
                Size maxOffset = new Size((int) (webView.getWidth() * ratio), (int) (webView.getContentHeight() * ratio));
                // Depth tracking and the analytics call run on every event, before the idle check,
                // so muted periods still count toward scroll depth.
                updateLastScrollPercentageBucket(scrolledOffset, maxOffset);
                App.getAnalytics().didScroll(delegate.contentActivity(), scrolledOffset, maxOffset);
                // ignore if we already marked eventTimestamp to include idleDelay.
                if (now < eventTimestamp) {
                    return;
                }
                // Only react once scrolled past the appbar height and, after a bottom
                // overscroll, only once scrolled back by at least the appbar height.
                int appbarHeight = getAppbarHeight();
                boolean fromAfterScrollingDown = scrollY > appbarHeight &&
                        (overScrollY == -1 || overScrollY - scrollY >= appbarHeight);
                if (!fromAfterScrollingDown) {
                    return;
                }
                // Because eventTimestamp starts at 0, the first handled event gets a huge elapsed
                // value and therefore a near-zero speed that toggles nothing.
                long elapsed = now - eventTimestamp;
                eventTimestamp = now;
                // elapsed shouldn't be zero, but sometimes it can.
                if (elapsed == 0) elapsed = 1;
                // The speed is pixels per millisecond. For example, if the delta converts to 100
                // pixels over 20 ms, the speed is 5, which is above 3, so the appbar hides. Speeds
                // between -1 and 3 change nothing, but the timestamp was already moved to now.
                final float speed = (float) Display.dpToPixels(scrollY - oldScrollY) / elapsed;
                if (speed < -1) { // scroll up
                    delegate.showAppbar(true);
                    eventTimestamp = now + idleDelay;
                } else if (speed > 3) { // scroll down
                    delegate.showAppbar(false);
                    eventTimestamp = now + idleDelay;
                }
            });
            delegate.onContentReady();
        }
    }

    /**
     * Picks the largest bucket whose percentage is strictly below the reached percentage. With
     * buckets 25, 50 and 75, an offset of 3000 on content 5000 gives 60%, so bucket 50 is chosen.
     * Without any scroll, 0/0 gives NaN, no comparison holds and nothing is sent; buckets at 0% or
     * below are never chosen.
     */
    private void trackScrollDepthEvent () {
        if (App.getConfig().scrollDepthBuckets.isEmpty()) {
            return;
        }
        float contentMaxOffsetPercentage = maxScrollOffset / lastContentHeight * 100;
        BoltConfig.ScrollDepthBucket target = null;
        for (BoltConfig.ScrollDepthBucket bucket : App.getConfig().scrollDepthBuckets) {
            if (contentMaxOffsetPercentage > bucket.percentage && bucket.percentage > (target == null ? 0 : target.percentage)) {
                target = bucket;
            }
        }
        if (target != null) {
            App.getAnalytics().trackScrollDepth(target.label, story);
        }
    }

    private void updateLastScrollPercentageBucket (Point offset, Size contentSize) {
        // The max scroll offset counts the bottom of the visible area: offset plus webview height.
        maxScrollOffset = Math.max(maxScrollOffset, offset.y + webView.getHeight() + 15);
        // Overwritten on each event, so the latest height is the one used against the accumulated
        // maximum offset.
        lastContentHeight = contentSize.getHeight();
    }

    /**
     * Ignored until the web view has scrolled. The layout height drops to 0 when the appbar is
     * fully collapsed, meaning the offset equals minus its height, and returns to MATCH_PARENT
     * when it is fully expanded; offsets in between leave it as is.
     */
    @Override
    public void onAppBarOffsetChanged(int verticalOffset) {
        if (!hasScrolled) {
            return;
        }
        if( verticalOffset == -delegate.contentActivity().getAppbar().getHeight() ) {
            this.getLayoutParams().height = 0;
        } else if( verticalOffset == 0 ) {
            this.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Runs the bridge update scripts so the page refreshes both authorisation values; this does
     * nothing before inflation has found a web view.
     */
    @Override
    public void onAuthChanged() {
        if (webView != null) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
        }
    }

    /**
     * Scroll depth is reported before the web view goes away. The view is detached from its parent
     * before destroy is called.
     */
    @Override
    public void onDestroy() {
        trackScrollDepthEvent();
        if(webView != null) {
            webView.setOnOverScrolledListener(null);
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        }
    }

    /**
     * The inflated layout must contain a BoltWebView with id webview, since every other method
     * uses it without a check.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new ContentWebViewClient());

        if (App.getAdProvider() != null) {
            App.getAdProvider().registerWebAdView(webView);
        }
    }

    /**
     * In resource-intensive mode the loading mask is shown and the page is swapped for
     * about:blank, and the early return skips webView.onPause. Otherwise the web view is paused
     * only when the whole app has left the foreground.
     */
    @Override
    public void onPause() {
        isInBackground = App.foregroundActivity() == null;
        if (isResourceIntensive) {
            if (delegate != null) {
                delegate.contentFragment().getLoadingMaskHelper().show();
            }
            webView.loadUrl("about:blank");
            return;
        }
        if (isInBackground) {
            webView.onPause();
        }
    }

    /**
     * Resource-intensive mode reloads the real URL here; otherwise the web view resumes only if
     * onPause paused it.
     */
    @Override
    public void onResume() {
        if (isResourceIntensive) {
            loadUrl();
        } else if (isInBackground) {
            webView.onResume();
        }
        isInBackground = false;
    }

    /**
     * Only acts once content has been shown, and never in resource-intensive mode, where pausing
     * is done by unloading the page.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (isResourceIntensive) {
            return;
        }
        if (hasShownContents) {
            if (visible)
                webView.onResume();
            else
                webView.onPause();
        }
    }

    /**
     * The delegate must already be set. The bridge is added under the name pugpigBridgeService
     * only for URLs that WebViewHelper accepts as bridge-safe.
     */
    @Override
    public void setContentUrl(@NonNull String url, boolean isResourceIntensiveMode) {
        this.url = url;
        this.isResourceIntensive = isResourceIntensiveMode;
        WebViewHelper.configureWebView(delegate.contentActivity(), webView, "Content", false );
        if (WebViewHelper.isBridgeSafeUrl(url)) {
            webView.addJavascriptInterface(new PugpigBridgeService() {
                @Override
                @JavascriptInterface
                public String baseUrl() {
	                // Use `org.json.JSONObject` to force escaping the URL.
	                String jsEscapedUrl = JSONObject.quote(App.getURLWriter().sourceURL(url));
	                return jsEscapedUrl;
                }

                @JavascriptInterface
                public void clearForwardTouchesWithin() {
                    if (webView != null) {
                        webView.clearStealTouchAreas();
                    }
                }

                @JavascriptInterface
                public void forwardTouchesWithin(String areasJson) {
                    if (webView != null) {
                        webView.addStealTouchAreasFromJson(areasJson);
                    }
                }

                @Override
                @JavascriptInterface
                public void openImageGallery(String imageId) {
                    // Requests that arrive with no delegate are dropped.
                    if (delegate != null) {
                        ImageGalleryActivity.start(delegate.contentActivity(), imageId, story);
                    }
                }

                @JavascriptInterface
                public String paywallState() {
                    // Returns a JSON string such as {"paywall":"metered"}; a null or any other
                    // type gives "none".
                    JSONObject js = new JSONObject();
                    if (paywallState == BoltConfig.Paywall.PaywallType.metered) {
                        JSONUtils.put(js, "paywall", "metered");
                    } else if (paywallState == BoltConfig.Paywall.PaywallType.standard) {
                        JSONUtils.put(js, "paywall", "standard");
                    } else {
                        JSONUtils.put(js, "paywall", "none");
                    }
                    return js.toString();
                }

                @Override
                @JavascriptInterface
                public void trackAnalyticsEvent(String json) {
                    App.getAnalytics().trackSendJSONAnalyticsEvent(json, story, null, null);
                }

                @Override
                @JavascriptInterface
                public void openAudioPlayer() {
                    AudioPlayerActivity.start(getContext());
                }

                @Override
                @JavascriptInterface
                public void playAudio(String audioItemJSON) {
                    // Returns without acting when there is no delegate, the payload is empty, it
                    // has no url, or there is no activity. The story is passed as a new Story
                    // built from its augmented JSON.
                    if ((delegate == null)||(TextUtils.isEmpty(audioItemJSON))) {
                        return;
                    }
                    JSONObject json = JSONUtils.parse(audioItemJSON);
                    if (TextUtils.isEmpty(json.optString("url"))) {
                        return;
                    }
                    ContentActivity activity = delegate.contentActivity();
                    if (activity == null) {
                        return;
                    }
                    AudioUtil.handleAudioPayload(activity,
                            story != null ? new Story(story.getAugmentedStoryJsonObject()) : null,
                            json);
                }

            }, "pugpigBridgeService");
        }
        // Resource-intensive content waits for onResume to load.
        if (!isResourceIntensiveMode) {
            loadUrl();
        }
    }

    @Override
    public void setDelegate(ContentViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setPaywallType(BoltConfig.Paywall.PaywallType paywallType) {
        // Only an actual change notifies the page, so repeat calls with the same type post
        // nothing.
        if (this.paywallState != paywallType) {
            this.paywallState = paywallType;
            PugpigBridgeService.postUpdate(webView, "paywallState" );
        }
    }

    @Override
    public void setSpreadContentUrls(@NonNull String leftHandSideURL, @NonNull String rightHandSideURL) {
        throw new IllegalArgumentException("Spreads not supported for web content");
    }

    @Override
    public void setSpreadStories(@Nullable Story leftHandSideStory, @Nullable Story rightHandSideStory) {
        throw new IllegalArgumentException("Spreads not supported for web content");
    }

    @Override
    public void setStory(@NonNull Story story) {
        this.story = story;
    }

    /**
     * Tracks main-frame failures and redirects so that a failing URL is not handed off again and
     * errors on a redirect target are still recognised.
     */
    private class ContentWebViewClient extends WebViewHelperClient {
        // Main-frame URL whose load failed, so it is not handled again, and the target of the latest main-frame redirect.
        private String currentlyFailingUrl;
        private String currentlyRedirectTargetUrl;

        /**
         * Font size is injected both when the page first becomes visible and again when it
         * finishes.
         */
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            WebViewHelper.injectFontSize(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            WebViewHelper.injectFontSize(view, url);
            showContent();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showContent();
        }

        @Override
        public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onWebViewReceivedError(view, errorCode, description, failingUrl);
            App.getLog().i("Content load error %d %s / %s", errorCode, description, failingUrl);

            // Only errors for the loaded page or the latest redirect target are handled. The URL
            // checked for alias domains is the content URL, then the original URL, then the loaded
            // one.
            String loadedUrl = view.getUrl();
            if ((loadedUrl != null && loadedUrl.equals(failingUrl)) ||
                    (currentlyRedirectTargetUrl != null && currentlyRedirectTargetUrl.equals(failingUrl))) {
                currentlyFailingUrl = failingUrl;
                String feedUrl = url != null ? url : view.getOriginalUrl();
                if (feedUrl == null) {
                    feedUrl = loadedUrl;
                }
                // Dividing by 100 maps 404 to 4 and 503 to 5, so any code from 400 upward counts;
                // negative WebView error codes give 0 or less and are ignored. A matching alias
                // host is opened in a custom tab and the activity finishes.
                int httpCode = errorCode / 100;
                if ((httpCode >= 4)) {
                    Uri uri = Uri.parse(feedUrl);
                    String host = uri.getHost();
                    if (App.getConfig().aliasDomains.contains(host)) {
                        UriUtils.launchCustomTabActivityUri(delegate.contentActivity(), uri);
                        delegate.contentActivity().finish();
                    }
                }
            }
        }

        /**
         * Only main-frame requests are examined. A redirect is only recorded and left to load,
         * while other URLs go to the activity's navigateToUrl and then launchUrl, unless it is the
         * URL that just failed. The failing URL is cleared after any main-frame request, and
         * returning false lets the web view load the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean handled = false;
            if (request.isForMainFrame()) {
                if (request.isRedirect()) {
                    currentlyRedirectTargetUrl = request.getUrl().toString();
                } else {
                    currentlyRedirectTargetUrl = null;
                    String url = request.getUrl().toString();
                    if ((delegate != null) && !url.equals(currentlyFailingUrl)) {
                        handled = delegate.contentActivity().navigateToUrl(url);
                        if (!handled) {
                            handled = launchUrl(delegate.contentActivity(), view, url, new App.DeepLinkSource("ArticleView", story));
                        }
                    }
                }
                currentlyFailingUrl = null;
            }
            return handled;
        }
    }
}
