/*
 * Shows one article inside a host activity, as either a web view or a PDF view, together with a
 * paywall overlay, a metered banner, a bottom ad, analytics and read tracking. onCreateView
 * resolves the content URL either from an external URL or from story JSON plus a feed-specific URL
 * rewriter, then inflates the matching content layout and hands it the URL and story. The content
 * view calls back through its delegate when ready, and showContents fades it in and, for deep
 * links, looks the story up asynchronously. configurePaywall runs at most once per instance and
 * registers an auth listener keyed by hashCode, which onDestroy removes. onResume starts a
 * three-second timer that marks the story read, and onPause cancels it.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentContentBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.ContentView;
import com.altero.pugpigbolt.ui.views.ContentViewDelegate;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.Map;

public class ContentFragment extends Fragment {

    /**
     * Argument keys read in onCreateView; a non-empty URL takes priority, and STORY_JSON and
     * FEED_ID are only read when it is empty.
     */
    public static final String URL = "URL";
    public static final String SOURCE_SCREEN = "SOURCE_SCREEN";
    public static final String STORY_JSON = "STORY_JSON";
    public static final String FEED_ID = "FEED_ID";

    // Delay until we set this article to read
    private CountDownTimer setReadTimer;

    /**
     * Set once a paywall display is reported, so trackScreenFromStory, which runs on every resume,
     * reports it only once per instance.
     */
    private boolean hasTrackedPaywallDisplay;

    /**
     * Makes showContents act only on the first onContentReady after each view creation;
     * onCreateView resets it.
     */
    private boolean hasShownContents = false;

    private FragmentContentBinding binding;

    /**
     * Root of whichever layout the view stub inflated; it is cast to View for alpha, blur and
     * accessibility changes.
     */
    private ContentView contentView;

    private LoadingMaskHelper loadingMaskHelper;

    /**
     * Stays null for deep links until StoriesFeed.lookUp delivers the story in showContents.
     */
    private Story story = null;
    private String feedId = null;
    private String externalUrl = null;
    private String sourceScreen = null;
    /**
     * Non-null means an ad is already in the container, so showAdViewIfNeeded only reveals it
     * again instead of requesting a new one.
     */
    private View advertView = null;


    /**
     * Releases the ad through the provider and empties the container; clearing the field lets a
     * later call create a fresh ad.
     */
    private void removeAdViewIfNeeded() {
        if (advertView != null) {
            App.getAdProvider().destroyAdView(advertView);
            binding.advertContainer.removeAllViews();
            advertView = null;
        }
    }

    /**
     * Shows the bottom leaderboard ad only when the id is non-empty, an ad provider exists and the
     * user attribute disabling adverts is not "true".
     */
    private void showAdViewIfNeeded(String adUnitId) {

        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }

        if (App.getAdProvider() == null ||
                "true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts"))) {
            return;
        }

        if (advertView != null) {
            binding.advertContainer.setVisibility(View.VISIBLE);
            return;
        }

        Bundle params = new Bundle();
        params.putString("platform", "app");
        params.putString("site", "mobile");
        params.putString("position", "bottom_leaderboard");
        // Each taxonomy entry becomes a string-array parameter, so every value must be a String
        // array or the cast throws ClassCastException.
        if (story != null) {
            Map taxonomy = story.getTaxonomy();
            for (Object key : taxonomy.keySet()) {
                params.putStringArray((String) key, (String[]) taxonomy.get(key));
            }
        }

        // The listener only reacts to failure, by hiding the container; a loaded ad needs nothing
        // because the container is already visible.
        advertView = App.getAdProvider().adViewForId(getActivity(), adUnitId, params, new AdProvider.AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailed() {
                binding.advertContainer.setVisibility(View.GONE);
            }
        });

        // The provider may return null, and then the container is left untouched.
        if (advertView != null) {
            binding.advertContainer.addView(advertView);

            binding.advertContainer.setBackgroundColor(App.getTheme().content_ad_background_colour);

            binding.advertContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reveal the content once it is ready, looking up the story first when opened from an external URL
     */
    private void showContents() {
        if (!hasShownContents) {
            hasShownContents = true;

            // Deep link with no story yet: the looked-up story is applied on the UI thread, and it
            // is dropped if the fragment no longer has an activity.
            if (externalUrl != null && story == null) {
                StoriesFeed.lookUp(externalUrl, new IRunnableWith() {
                    @Override
                    public void run(Object value) {
                        Story loadedStory = (Story)value;
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        story = loadedStory;
                                        if (contentView != null) {
                                            configurePaywall();
                                            contentView.setStory(story);
                                        }
                                        trackScreenFromStory(story);
                                    }
                                });
                            }

                    }
                });
            }

            ((View)contentView).animate().alpha(1.0f).start();
            // Fades in the content view, which onCreateView left at alpha 0, and hides the loading
            // mask at the same time.
            loadingMaskHelper.hide();
        }
    }

    /**
     * Keeps configurePaywall's work, including the auth listener registration, to a single run per
     * fragment instance.
     */
    private boolean hasConfiguredPaywall = false;

    /**
     * With active true, blurs the content by 30 pixels on both axes (theme blur regular, API 31
     * and up only) and hides its subtree from accessibility; false removes the blur and restores
     * accessibility.
     */
    private void applyPaywallFeatures(boolean active) {
        View view = (View)contentView;
        if (view != null) {
            if (App.getTheme().paywall_overlay_blur == BoltTheme.PaywallBlurType.regular && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RenderEffect blurEffect = active ? RenderEffect.createBlurEffect(30, 30, Shader.TileMode.CLAMP) : null;
                view.setRenderEffect(blurEffect);
            }
            view.setImportantForAccessibility(active ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS :
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    private void configurePaywall()
    {
        // Needs a story and an attached fragment whose state is not saved, because committing a
        // child fragment transaction after state is saved throws IllegalStateException.
        if (!hasConfiguredPaywall && story != null && !isStateSaved() && isAdded())
        {
            hasConfiguredPaywall = true;

            PaywallManager paywallManager = App.getPaywallManager();

            // The story is passed to the paywall manager's read before its lock state is queried
            // below.
            paywallManager.read(story);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.paywall_container, paywallManager.getFragment(story))
                    .commit();

            boolean isLocked = paywallManager.isLocked(story);

            // This visibility is what visiblePaywallType reads, so it must be set before
            // setPaywallType further down.
            binding.paywallContainer.setVisibility(isLocked ? View.VISIBLE : View.GONE);

            applyPaywallFeatures(isLocked);


            // The metered banner is added only when the paywall reports unlocked and supplies a
            // banner fragment; otherwise the banner container is left as it is.
            if (paywallManager.isPaywallUnlocked(story))
            {
                Fragment fragment = App.getPaywallManager().getBannerFragment(story);
                if (fragment != null)
                {
                    binding.paywallBannerContainer.setVisibility(View.VISIBLE);
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.paywall_banner_container, fragment)
                            .commit();
                }
            }

            contentView.setPaywallType(visiblePaywallType());

            // Keyed by hashCode so onDestroy can remove it with the same key; each auth change
            // re-evaluates the paywall, banner, blur, paywall type and ads on the UI thread.
            App.getAuth().addOnAuthChanged(hashCode(), new IRunnableWith() {
                @Override
                public void run(Object value) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                binding.paywallContainer.setVisibility(paywallManager.isLocked(story) ? View.VISIBLE : View.GONE);
                                binding.paywallBannerContainer.setVisibility(paywallManager.isPaywallUnlocked(story) ? View.VISIBLE : View.GONE);

                                if (contentView != null) {
                                    applyPaywallFeatures(paywallManager.isLocked(story));
                                    contentView.onAuthChanged();
                                    contentView.setPaywallType(visiblePaywallType());
                                }

                                String adUnitId = (story != null) ? story.getAdUnitId() : null;
                                // Compares what is shown with what is allowed, for example a login
                                // whose user has the disable attribute "true": visible and not
                                // allowed leads to GONE. Hiding keeps advertView, so allowing ads
                                // again just makes it visible.
                                boolean isShowingAds = (binding.advertContainer.getVisibility() == View.VISIBLE);
                                boolean shouldShowAds = !TextUtils.isEmpty(adUnitId) &&
                                        App.getAdProvider() != null &&
                                        !"true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts"));

                                if (isShowingAds && !shouldShowAds) {
                                    binding.advertContainer.setVisibility(View.GONE);
                                } else if (!isShowingAds && shouldShowAds) {
                                    showAdViewIfNeeded(adUnitId);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Derives the type from container visibility: a visible paywall container gives standard and
     * takes priority, a visible banner gives metered, and anything else, including no binding,
     * gives null.
     */
    private BoltConfig.Paywall.PaywallType visiblePaywallType() {
        if (binding != null) {
            if (binding.paywallContainer.getVisibility() == View.VISIBLE) {
                return (BoltConfig.Paywall.PaywallType.standard);
            } else if (binding.paywallBannerContainer.getVisibility() == View.VISIBLE) {
                return (BoltConfig.Paywall.PaywallType.metered);
            }
        }

        return null;
    }

    /**
     * Updates viewed state, sets the analytics screen and reports a paywall display, and does
     * nothing for a null story.
     */
    private void trackScreenFromStory(Story story)
    {
        if (story != null)
        {
            // The story belongs to a feed other than the saved one: update its viewed state in that feed
            if (feedId != null && !StoryManager.getSavedFeedId().equals(feedId))
            {
                FeedReference.updateStoryViewedInFeed(story);
            }

            // Analytics
            String screen = String.format("%s/ArticleView/%s/%s",sourceScreen,story.getFeedId(), story.getId());
            // Screen name example: source "/Deeplink", feed "f1", story "s9" gives
            // "/Deeplink/ArticleView/f1/s9".
            App.getAnalytics().setScreen(getActivity(), screen, null, story);

            // The display is reported only while the story is locked, and only the first time.
            if (!hasTrackedPaywallDisplay)
            {
                if (App.getPaywallManager().isLocked(story))
                {
                    App.getAnalytics().trackPaywallDisplayed(story, null, null);
                    hasTrackedPaywallDisplay = true;
                }
            }
        }
    }

    /**
     * Null until onCreateView has created the helper.
     */
    public LoadingMaskHelper getLoadingMaskHelper() {
        return loadingMaskHelper;
    }

    /**
     * The spacer height tracks how much of the app bar is still on screen.
     */
    private void setSpaceHeight(int height) {
        ViewGroup.LayoutParams layoutParams = binding.spacer.getLayoutParams();
        layoutParams.height = height;
        binding.spacer.setLayoutParams(layoutParams);
    }

    /**
     * Reacts to app bar scrolling in the host activity and skips repeated offsets. The initial -1
     * makes the first call pad the paywall container even while it is hidden. Example: bar height
     * 168 and offset -56 give a spacer and bottom padding of 112.
     */
    private final AppBarLayout.OnOffsetChangedListener appbarOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        private int prevVerticalOffset = -1;
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (prevVerticalOffset == verticalOffset) {
                return;
            }

            contentView.onAppBarOffsetChanged(verticalOffset);
            setSpaceHeight(appBarLayout.getHeight() + verticalOffset);
            if (binding.paywallContainer.getVisibility() == View.VISIBLE || prevVerticalOffset == -1) {
                binding.paywallContainer.setPadding(0, 0, 0, appBarLayout.getHeight() + verticalOffset);
            }
            prevVerticalOffset = verticalOffset;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        // Resets per-view state, because each view creation starts from fresh arguments and a new
        // binding.
        hasShownContents = false;
        story = null;
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_content, container, false);
        binding.setTheme(App.getTheme());

        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, App.getTheme().getContent_backgroundColour());

        externalUrl = getArguments() != null ? getArguments().getString(URL) : null;
        sourceScreen = getArguments() != null ? getArguments().getString(SOURCE_SCREEN) : "";

        String contentURL = null;
        String adUnitId = null;

        // Used when we launch from a URL
        if (!TextUtils.isEmpty(externalUrl)) {
            // Deep link: the content loads from the rewritten form of the external URL, and the
            // analytics source is forced to "/Deeplink".
            contentURL = App.getURLWriter().noxyURL(externalUrl);
            sourceScreen = "/Deeplink";
        } else {
            String storyJson = getArguments() != null ? getArguments().getString(STORY_JSON) : null;
            story = storyJson != null ? new Story(storyJson) : null;
            feedId = getArguments() != null ? getArguments().getString(FEED_ID) : null;

            if (story != null)
            {
                // Rewriter choice: the activity's feed reference first, then a synchronous fetch
                // by feedId unless it is the saved feed, then the app-wide rewriter.
                FeedReference feedReference = getActivity() instanceof ContentActivity ? ((ContentActivity) getActivity()).feedReference : null;
                if (feedReference == null && feedId != null && !StoryManager.getSavedFeedId().equals(feedId)) {
                    feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
                }

                URLRewriter urlRewriter = feedReference == null ? App.getURLWriter() : feedReference.urlRewriter;

                if (urlRewriter != null) {
                    contentURL = urlRewriter.noxyURL(story != null ? story.getAbsoluteUrl() : null);
                    // With externalUrl now set and story non-null, showContents skips the
                    // deep-link lookup.
                    externalUrl = urlRewriter.sourceURL(story.getAbsoluteUrl());
                }

                adUnitId = story.getAdUnitId();
            }
            else
            {
                App.getLog().w("No story for content JSON");
            }
        }

        // For deep links adUnitId is still null here, so an ad can only appear later through the
        // auth-change listener once the story is known.
        showAdViewIfNeeded(adUnitId);

        // Starts the spacer at the app bar's current offset; the same listener is removed in
        // onDestroy.
        if (getActivity() instanceof ContentActivity) {
            setSpaceHeight(((ContentActivity) getActivity()).getAppBarVerticalOffset());
            ((ContentActivity) getActivity()).getAppbar().addOnOffsetChangedListener(appbarOffsetChangedListener);
        }

        // A PDF story loads its PDF URL directly in place of the rewritten article URL.
        boolean isPdf = story != null && !TextUtils.isEmpty(story.getPdfUrl());
        int layoutId = isPdf ? R.layout.fragment_content_pdf : R.layout.fragment_content_web;
        if (isPdf) {
            contentURL = story.getPdfUrl();
        }

        // Fills the stub with the chosen layout; the binding is inflated fresh each time, so the
        // stub is present.
        ViewStub viewStub = binding.contentContainer.getViewStub();
        if (viewStub != null) {
            viewStub.setLayoutResource(layoutId);
            viewStub.inflate();
        }

        // Both layouts' roots must implement ContentView and be Views; alpha 0 keeps the view
        // hidden until showContents.
        contentView = (ContentView) binding.contentContainer.getRoot();
        ((View) contentView).setAlpha(0.0f);
        // The delegate links the view back to this fragment and its activity; onDestroy clears it.
        contentView.setDelegate(new ContentViewDelegate() {
            @Override
            public ContentActivity contentActivity() {
                return (ContentActivity) ContentFragment.this.getActivity();
            }

            @Override
            public ContentFragment contentFragment() {
                return ContentFragment.this;
            }

            @Override
            public void onContentReady() {
                showContents();
            }

            @Override
            public void showAppbar(boolean show) {
                ContentActivity activity = contentActivity();
                if (activity != null) {
                    activity.showToolbar(show);
                }
            }
        });

        if (!TextUtils.isEmpty(contentURL)) {
            if (isPdf) {
                FragmentActivity activity = getActivity();
                Pair spreadPages;
                boolean singlePageOnly;
                // Outside the content activity there are no spreads, so the PDF is forced to a
                // single page.
                if (activity instanceof ContentActivity) {
                    ContentActivity contentActivity = (ContentActivity) activity;
                    spreadPages = contentActivity.getSpreadPagesContainingPdfUrl(contentURL);
                    singlePageOnly = !contentActivity.allowSpreads();
                } else {
                    spreadPages = null;
                    singlePageOnly = true;
                }

                // The pair holds the two pages of a spread, and the first page's affinity decides
                // the layout.
                if (spreadPages != null) {
                    Story firstPage = (Story) spreadPages.first;
                    Story secondPage = (Story) spreadPages.second;
                    Story.SpreadAffinity affinity = firstPage != null ? firstPage.getSpreadAffinity() : Story.SpreadAffinity.none;
                    String firstPdfUrl = firstPage != null ? firstPage.getPdfUrl() : null;
                    String secondPdfUrl = secondPage != null ? secondPage.getPdfUrl() : null;

                    // A page without spread affinity is shown on its own
                    boolean showSinglePage = singlePageOnly || (firstPdfUrl != null && affinity == Story.SpreadAffinity.none);
                    // Example: spreads allowed and a first page with a PDF and affinity none gives
                    // a single page. Any other affinity shows both PDFs side by side. The single
                    // page uses the first page's URL with this fragment's story.
                    if (showSinglePage) {
                        contentView.setContentUrl(firstPdfUrl, false);
                        contentView.setStory(story);
                    } else {
                        contentView.setSpreadContentUrls(firstPdfUrl, secondPdfUrl);
                        contentView.setSpreadStories(firstPage, secondPage);
                    }
                } else {
                    // Without a spread holding the PDF, it is shown as a single page.
                    contentView.setContentUrl(contentURL, false);
                    contentView.setStory(story);
                }
            } else {
                // Web content passes the story's resource-intensive flag, or false when there is
                // no story.
                contentView.setContentUrl(contentURL, story != null && story.isResourceIntensive().booleanValue());
                contentView.setStory(story);
            }

            // Deep links have no story yet, so their paywall is configured later, when the lookup
            // result arrives in showContents.
            if (story != null) {
                configurePaywall();
            }
        } else {
            App.getLog().w("No URL for content link");
        }

        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        // Removes the auth listener with the same hashCode key used in configurePaywall, then
        // tears down the content view, the ad and the app bar listener.
        App.getAuth().removeOnAuthChanged(hashCode());
        if (contentView != null) {
            contentView.onDestroy();
            contentView.setDelegate(null);
        }
        removeAdViewIfNeeded();
        if (getActivity() instanceof ContentActivity) {
            ((ContentActivity) getActivity()).getAppbar().removeOnOffsetChangedListener(appbarOffsetChangedListener);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops the read timer, so leaving before three seconds does not mark the story
        // read.
        if (setReadTimer != null) {
            setReadTimer.cancel();
            setReadTimer = null;
        }
        if (contentView != null) {
            contentView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only unlocked, unread stories get a single three-second countdown whose ticks are
        // ignored; each resume starts a new timer.
        if (story != null && !App.getPaywallManager().isLocked(story) && !StoryManager.hasReadStory(story)) {
            setReadTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    StoryManager.setStoryRead(story);
                }
            };
            setReadTimer.start();
        }
        // The screen is tracked on every resume; deep links are also tracked once their lookup
        // finishes.
        trackScreenFromStory(story);
        if (contentView != null) {
            contentView.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Passes visibility from the host to the content view, and does nothing before the view
     * exists.
     */
    public void onVisibilityChanged(boolean visible) {
        if (contentView != null) {
            contentView.onVisibilityChanged(visible);
        }
    }
}
