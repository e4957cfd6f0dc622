/*
 * Shows a swipeable pager of feed stories, opened from intent extras, from saved instance state,
 * from a deep link or from a feed id alone. Setup waits until the app is ready. It then either
 * shows a single story at once and swaps in the partition-filtered feed when the fetch succeeds,
 * or resolves the deep link, or presents the whole feed. Every selection or page change goes
 * through setStory, which refreshes the toolbar colours, the options menu, the alternate-thumbnail
 * button, the stored carousel position and the paywall read state. The pager adapter answers all
 * spread and index lookups. It is rebuilt when a story lies outside the current pages, when
 * orientation changes while spreads are present, and when auth state changes.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.databinding.ActivityContentBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.adapter.ArticleContentPagerAdapter;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.ScrubberFragment;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.util.MenuUtils;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.ViewPager2SwipeCallback;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;


public class ContentActivity extends BaseActivity implements
        AppBarLayout.OnOffsetChangedListener {

    /**
     * Keys shared by start(), setupWhenAppIsReady and onSaveInstanceState, which all read or write
     * the same Bundle entries, so renaming one changes all three paths.
     */
    public static final String JSON = "JSON";
    public static final String DEEP_LINK = "DEEP_LINK";
    public static final String FEED_ID = "FEED_ID";
    public static final String FEED_REFERENCE = "FEED_REFERENCE";
    public static final String SOURCE_SCREEN = "SOURCE_SCREEN";
    public static final String RETAIN_CAROUSEL_STATE = "RETAIN_CAROUSEL_STATE";

    private ActivityContentBinding binding = null;

    private ShareStory shareHelper = null;

    /**
     * The story now on screen. Only setStory assigns it, and its id comparison stops repeat calls
     * for the same story from re-running the UI refresh.
     */
    private Story story = null;
    public FeedReference feedReference = null;
    /**
     * Starts as the EMPTY response so lookups such as storyFromUrl and loadPagedStories have a
     * response object to query before any fetch completes.
     */
    private StoriesFeed.Response storiesFeedResponse = StoriesFeed.Response.EMPTY;
    /**
     * The filtered stories the adapter pages through. It stays null until a story or feed is
     * loaded, and the scrubber menu item checks for that.
     */
    private List<Story> pagedStories = null;
    /**
     * Copied from the adapter's hasSpreads whenever an adapter is built or given new items.
     * onConfigurationChanged rebuilds the pages only when this is true.
     */
    private boolean pagesContainSpreads = false;

    /**
     * String form of the current story, refreshed by setStory and written by onSaveInstanceState.
     * A recreated activity therefore reopens at the last story shown, not at the one it was
     * launched with.
     */
    private String json = null;
    private String sourceScreen = null;
    private boolean retainCarouselState = false;
    private String deepLink = null;
    private String feedId = null;
    private Menu menu = null;
    private ScrubberFragment scrubber = null;

    /**
     * Wall-clock milliseconds taken at the last onResume. Zero means the activity never resumed,
     * and onPause then records nothing.
     */
    private long resumeTimestamp = 0;

    /**
     * Holds up to 10 alternate thumbnails keyed by URL. Only successful loads are stored, so a
     * failed URL gets the white placeholder and is fetched again the next time its story is shown.
     */
    private final LruCache<String, Drawable> cachedAltThumbnailDrawables = new LruCache<>(10);

    private AppBroadcastReceiver localBroadcastReceiver;
    /**
     * Last offset reported through onOffsetChanged, exposed to callers via
     * getAppBarVerticalOffset.
     */
    private int appBarVerticalOffset;
    /**
     * Last expansion state requested through showToolbar. It starts true, so the showToolbar(true)
     * in setStory does nothing until something requests a collapse.
     */
    private boolean targetToolbarVisibility = true;
    private LoadingErrorViewHelper errorViewHelper;

    /**
     * Hides the error title, colours the message and retry button from the theme, and wires retry
     * to re-present the whole feed for the current feedId before hiding the error view.
     */
    private void configureErrorView() {
        errorViewHelper.title.setVisibility(View.GONE);
        errorViewHelper.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());

        errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));
        errorViewHelper.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
        errorViewHelper.retryButton.setBackgroundTintList(ColorStateList.valueOf(App.getTheme().getTimeline_error_retry_button_background_colour()));

        errorViewHelper.retryButton.setOnClickListener(v -> {
            presentFeed(feedId);
            errorViewHelper.hide();
        });
    }

    private void displayError(String msg) {
        errorViewHelper.message.setText(msg);
        errorViewHelper.fadeIn();
    }

    // feedReference must be set
    private void fetchStoriesFeed() {
        // The fetch callback may arrive off the main thread, so both branches hop to the UI thread
        // before touching fields or views. storiesFeedResponse is therefore only written on the
        // main thread, just before loadFeed reads it.
        StoriesFeed.fetch(feedReference, Timeout.distantFuture, (response) -> {
            if (response.isSuccessful()) {
                runOnUiThread(()-> {
                    storiesFeedResponse = response;
                    loadFeed();
                });
            } else if (response.error != null && binding.viewpager.getAdapter() == null){
                runOnUiThread(()->
                        displayError(App.getDevice().isConnected() ? response.error.getMessage() : StringUtils.getLocalisableString(R.string.not_online_message)));
            }
        });
    }

    /**
     * Returns the two pages of the spread that holds the story, or null when there is no adapter.
     * onOptionsItemSelected treats null as a single-page save or unsave.
     */
    private Pair<Story, Story> getFullSpreadPagesFromStory(Story story) {
        ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();
        return (adapter != null) ? adapter.getFullSpreadPagesFromStory(story) : null;
    }

    /**
     * Position of the story in the adapter's story list, falling back to 0 when no adapter is set.
     */
    private int getPagerIndexFromStory(Story story) {
        ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();
        return (adapter != null) ? adapter.getStoryIndex(story) : 0;
    }

    /**
     * Converts the pager's current item, a spread position, into a story index through the
     * adapter, or returns 0 without an adapter.
     */
    private int getVisiblePagerStoryIndex() {
        ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();
        return (adapter != null) ? adapter.spreadIndexToStoryIndex(binding.viewpager.getCurrentItem()) : 0;
    }
    /**
     * True when the feed id matches StoryManager's saved-feed id. In that feed, partitions are
     * ignored for page filtering and for activePartition, and the alternate button is cleared.
     */
    private boolean isSavedTimeline() {
        return (feedId != null && feedId.equals(StoryManager.getSavedFeedId()));
    }

    /**
     * Orientation is fixed into the adapter when it is built, which is why onConfigurationChanged
     * must rebuild it when spreads are present. Setting a new adapter replaces the old one, so
     * callers that need a specific page call setCurrentItem afterwards.
     */
    private ArticleContentPagerAdapter loadAdapter() {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ArticleContentPagerAdapter adapter = new ArticleContentPagerAdapter(this, sourceScreen, feedId, pagedStories, isLandscape);

        binding.viewpager.setAdapter(adapter);
        pagesContainSpreads = adapter.hasSpreads;
        return adapter;
    }

    /**
     * The target is the current story, or the feed's first article when none is shown yet. If a
     * current story exists but its URL is missing from the filtered list (wrong partition, or not
     * visible for the auth state), the method returns without changing the pages or the story, so
     * the single-story pager stays as it is.
     */
    private void loadFeed() {
        Story targetStory = (story != null) ? story : storiesFeedResponse.getFirstArticle();
        List<Story> stories = loadPagedStories(targetStory);
        boolean storyVisible = (story == null) ||
                stories.stream().anyMatch((a) -> a.getAbsoluteUrl().equals(story.getAbsoluteUrl()));

        if (!storyVisible) {
            return;
        }

        this.pagedStories = stories;

        // An existing adapter is given the new items in a task posted to the pager, along with the
        // current position, instead of being replaced by a new adapter.
        if (binding.viewpager.getAdapter() != null) {
            binding.viewpager.post(() -> {
                ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();
                adapter.setItems(pagedStories, binding.viewpager.getCurrentItem());
                pagesContainSpreads = adapter.hasSpreads;
            });
        } else {
            loadAdapter();
        }

        // When targetStory has the same id as the current story, setStory does nothing further.
        setStory(targetStory);
    }

    /**
     * A one-element page list lets the story appear at once, before the feed data arrives.
     */
    private void loadInitialStory(Story story) {
        pagedStories = List.of(story);
        loadAdapter();
        setStory(story);
    }

    /**
     * Uses the story's partition as the filter unless this is the saved timeline or no story is
     * given. A null partition keeps every partition. For example, a story in partition "A" keeps
     * only articles in "A". Articles not visible for the current authorisation state are always
     * dropped.
     */
    private List<Story> loadPagedStories(Story story) {
        String partition = (!isSavedTimeline() && story != null) ?
                story.getPartition() : null;

        return storiesFeedResponse.getArticles().stream()
                .filter((a) -> (partition == null || partition.equals(a.getPartition()))
                        && a.isVisibleForAuthorisationState())
                .collect(Collectors.toList());
    }

    private void onStorySelected(Story story) {
        onStorySelected(story, false);
    }

    /**
     * A null story falls back to the feed's first article. If that is still null, or there is no
     * adapter, nothing happens. A story already in the pager is scrolled to with animation.
     * Otherwise, or when forceReload is set, the pages are rebuilt for the story's partition and
     * the pager jumps without animation to the index the new adapter reports.
     */
    private void onStorySelected(Story story, boolean forceReload) {
        ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();

        if (story == null) {
            story = storiesFeedResponse.getFirstArticle();
        }

        if (adapter != null && story != null) {
            int currentIndex = adapter.getSpreadIndexOf(story);

            if (forceReload || currentIndex == -1) {
                pagedStories = loadPagedStories(story);
                ArticleContentPagerAdapter newAdapter = loadAdapter();
                int index = newAdapter.getSpreadIndexOf(story, 0);

                binding.viewpager.setCurrentItem(index, false);
            } else {
                binding.viewpager.setCurrentItem(currentIndex);
            }
            // Called directly so the toolbar and menu follow the selection without waiting for
            // onPageSelected, which then finds the same id and returns early.
            setStory(story);
        }
    }

    // Presents a Feed (including any stories in the feed visible to the current user auth state)
    private void presentFeed(String feedId) {
        presentFeedWithStory(feedId, null);
    }

    // Presents a Feed with an optional initial Story.
    // The Story is presented immediately -- before the feed data has been retrieved
    // Swiping will then navigate through the appropriate subset of stories from the feed
    // Once the feed is successfully retrieved.
    private void presentFeedWithStory(String feedId, Story story) {
        // feedId must be non-null here because equals is called on it. The optional story is paged
        // immediately, and the feed then replaces it through loadFeed.
        if (story != null) {
            loadInitialStory(story);
        }

        // Three sources. The saved feed is built locally and loaded synchronously. A feedReference
        // already matching the id is fetched directly. Otherwise the catalog resolves the
        // reference first and fetchStoriesFeed runs from its callback.
        if (feedId.equals(StoryManager.getSavedFeedId())) {
            this.storiesFeedResponse = StoriesFeed.Response.saved();
            loadFeed();
        } else if (feedReference != null && feedId.equals(feedReference.identifier)){
            fetchStoriesFeed();
        } else {
            App.getCatalogFeed().getFeedByFeedId(feedId, (result) -> {
                feedReference = result;
                fetchStoriesFeed();
            });
        }
    }

    /**
     * Used when a deep link matches no story. The adapter is built from the URL alone, so
     * storiesFeedResponse stays EMPTY and URL lookups return nothing.
     */
    private void presentUrl(String url) {
        binding.viewpager.setAdapter(new ArticleContentPagerAdapter(this, sourceScreen, url));
    }

    /**
     * Runs when either story is null or the ids differ. Passing null clears the story and json.
     * topPartition records the first partition seen and is never reset afterwards; it stays null
     * while only saved-timeline stories are shown. The fields are assigned before the update calls
     * because those read this.story.
     */
    private void setStory(Story story) {
        if (this.story == null || story == null || !this.story.getId().equals(story.getId())) {
            this.story = story;

            activePartition = null;

            json = (this.story != null) ? this.story.toString() : null;

            if (this.story != null) {
                activePartition = isSavedTimeline() ? null : this.story.getPartition();
                if (topPartition == null) {
                    topPartition = activePartition;
                }
            }

            updateHeaderStyle();
            updateMenuItems();
            updateAlternateButton();

            // Side effects that follow every change of story: record the carousel position, mark
            // the story read for the paywall, and re-expand the app bar if it was collapsed.
            storeCarouselPositionIfPossible();
            App.getPaywallManager().read(story);
            showToolbar(true);
        }
    }

    /**
     * Saved state takes precedence over the intent, so recreation restores the last viewed story's
     * json. With no extras at all, every source is null and the method ends by finishing the
     * activity. feedReference keeps its value in that case.
     */
    private void setupWhenAppIsReady(Bundle savedInstance) {
        shareHelper = new ShareStory();

        if (savedInstance == null) {
            Bundle bundle = getIntent().getExtras();

            if (bundle == null) {
                json = null;
                sourceScreen = "";
                deepLink = null;
                feedId = null;
                retainCarouselState = false;
            } else {
                json = bundle.getString(JSON);
                sourceScreen = bundle.getString(SOURCE_SCREEN);
                deepLink = bundle.getString(DEEP_LINK);
                feedId = bundle.getString(FEED_ID);
                feedReference = FeedReference.feedFromBundleString(bundle.getString(FEED_REFERENCE));
                retainCarouselState = bundle.getBoolean(RETAIN_CAROUSEL_STATE);
            }
        } else {
            App.getLog().i("Restoring instance state: %s", savedInstance);

            json = savedInstance.getString(JSON);
            sourceScreen = savedInstance.getString(SOURCE_SCREEN);
            deepLink = savedInstance.getString(DEEP_LINK);
            feedId = savedInstance.getString(FEED_ID);
            feedReference = FeedReference.feedFromBundleString(savedInstance.getString(FEED_REFERENCE));
            retainCarouselState = savedInstance.getBoolean(RETAIN_CAROUSEL_STATE);
        }

        // Sources are tried in order: story json, then deep link, then feed id. With none of them,
        // the activity closes.
        if (json != null) {
            ///// Story is present - first show it alone, then load the StoriesFeed and set up paging

            Story story = new Story(json);

            if (feedId == null) {
                // With no explicit feed id, the story's own feed decides which feed to page
                // through.
                feedId = story.getFeedId();
            }

            presentFeedWithStory(feedId, story);
        } else if (!TextUtils.isEmpty(deepLink)) {
            ///// DeepLink is present

            StoriesFeed.lookUp(deepLink, story -> {
                // The lookup callback hops to the UI thread. On a match, the feedId field is also
                // updated so later retries, saves and carousel storage use the story's feed.
                // Without a match, the link is shown as a plain URL page.
                runOnUiThread(() -> {
                    if (story != null) {
                        presentFeedWithStory(feedId = story.getFeedId(), story);
                    } else {
                        presentUrl(deepLink);
                    }
                });
            });
        } else if (feedId != null) {
            ///// A FeedId only is present
            presentFeed(feedId);
        } else {
            App.getLog().d("Loaded story with no target");
            // Nothing to display, so the activity closes instead of showing an empty pager.
            finish();
        }
    }

    /**
     * Launches this activity with the extras setupWhenAppIsReady reads. The feed reference extra
     * is added only when non-null, and DEEP_LINK is never set by this method.
     */
    public static void start(Activity context, String sourceScreen, String feedId, FeedReference feedReference, String json, boolean retainCarouselState) {
        Intent intent = new Intent(context, ContentActivity.class);

        intent.putExtra(JSON, json);
        intent.putExtra(FEED_ID, feedId);
        if (feedReference != null) {
            intent.putExtra(FEED_REFERENCE, feedReference.toBundleString());
        }
        intent.putExtra(SOURCE_SCREEN, sourceScreen);
        intent.putExtra(RETAIN_CAROUSEL_STATE, retainCarouselState);
        context.startActivity(intent);
    }

    /**
     * Prefers the activity's feedId and falls back to the story's own feed id. The position is
     * stored only when retention was requested and both the feed id and the story URL are
     * non-empty. The edition library then receives the story URL and partition for that feed.
     */
    private void storeCarouselPositionIfPossible() {
        String feedId = (this.feedId != null) ? this.feedId : (story != null) ? story.getFeedId() : null;

        if (!retainCarouselState || TextUtils.isEmpty(feedId) || story == null || TextUtils.isEmpty(story.getAbsoluteUrl())) {
            return;
        }

        App.getEditionLibrary().setEditionUserState(feedId, story.getAbsoluteUrl(), story.getPartition());
    }

    /**
     * First feed article whose alternate URL equals the given URL. The result is empty until a
     * successful feed response exists, or when the URL is empty.
     */
    private Optional<Story> storyFromAlternateUrl(String absoluteCHUrl) {
        return (storiesFeedResponse.isSuccessful() && !TextUtils.isEmpty(absoluteCHUrl)) ?
                storiesFeedResponse.getArticles().stream().filter(
                        (a) -> a.getAlternateUrl().equals(absoluteCHUrl)).findFirst() :
                Optional.empty();
    }

    /**
     * First feed article whose absolute URL equals the given URL, under the same conditions as
     * storyFromAlternateUrl.
     */
    private Optional<Story> storyFromUrl(String absoluteCHUrl) {
        return (storiesFeedResponse.isSuccessful() && !TextUtils.isEmpty(absoluteCHUrl)) ?
                storiesFeedResponse.getArticles().stream().filter(
                        (a) -> a.getAbsoluteUrl().equals(absoluteCHUrl)).findFirst() :
                Optional.empty();
    }

    /**
     * The button's tag is set to the current thumbnail URL before any async load. The load is
     * posted so the button has been laid out and reports a real width and height, which are passed
     * as the target size. A cached drawable is shown immediately. Without a thumbnail URL, or in
     * the saved timeline, the button is cleared.
     */
    private void updateAlternateButton() {
        String url = null;
        if (story != null && !isSavedTimeline()) {
            url = story.getAlternateThumbnailUrl();
            binding.alternateButton.setTag(url);

            if (!TextUtils.isEmpty(url)) {
                Drawable drawable = cachedAltThumbnailDrawables.get(url);

                if (drawable == null) {
                    final String thumbnailURL = url;

                    binding.alternateButton.post(() -> {
                        Size size = new Size(binding.alternateButton.getWidth(), binding.alternateButton.getHeight());
                        BoltBundle.activeBundle.getBitmapDrawable(thumbnailURL, size, (result) -> {
                            BitmapDrawable thumbnail = result;

                            // Check to handle the case if the button has changed urls in the meantime.
                            if (thumbnailURL.equals(binding.alternateButton.getTag())) {
                                // Only real thumbnails go into the cache. A failed load shows a
                                // 1x1 white bitmap instead of leaving the previous story's image.
                                if (thumbnail != null) {
                                    cachedAltThumbnailDrawables.put(thumbnailURL, thumbnail);
                                } else {
                                    Bitmap bitmap = BitmapUtils.createSolidBitmap(1,1, Color.WHITE);
                                    thumbnail = new BitmapDrawable(getResources(), bitmap);
                                }
                                binding.alternateButton.crossFadeTo(thumbnail);
                            }
                        });
                    });
                } else {
                    binding.alternateButton.crossFadeTo(drawable);
                }
            } else {
                binding.alternateButton.crossFadeTo(null);
            }
        } else {
            binding.alternateButton.crossFadeTo(null);
        }
    }

    /**
     * The story's header style overrides the theme's toolbar colours. The title is empty when the
     * story has no display text or no story is set. onCreate calls this before any story exists,
     * so the theme defaults apply first.
     */
    private void updateHeaderStyle() {
        BoltTheme theme = App.getTheme();
        CharSequence title = (story != null && !TextUtils.isEmpty(story.getHeaderStyle().getDisplay())) ?
                BoltTheme.styledStringWithFont(story.getHeaderStyle().getDisplay(), theme.getContent_toolbar_titleFont()) : "";
        int fontColour = (story != null) ? story.getHeaderStyle().getTintColour() : theme.getContent_toolbar_tintColour();
        int backgroundColour = (story != null) ? story.getHeaderStyle().getBackgroundColour() : theme.getContent_toolbar_backgroundColour();

        binding.toolbar.setTitle(title);
        binding.toolbar.setTitleTextColor(fontColour);
        binding.toolbar.setBackgroundColor(backgroundColour);
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), fontColour));

        ThemeUtils.themeStatusBar(getWindow(), backgroundColour);
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu, and rebuilds every item from
     * scratch on each call. A locked story disables all items, and sharing also requires
     * isShareable. Items the theme hides are still added, only made invisible.
     */
    private void updateMenuItems() {
        if (menu == null) {
            return;
        }

        menu.clear();

        if (story != null) {
            BoltTheme theme = App.getTheme();
            int iconColor = (story != null) ? story.getHeaderStyle().getTintColour() : theme.getContent_toolbar_tintColour();
            boolean isLocked = App.getPaywallManager().isLocked(story);
            boolean isUnlocked = !isLocked;

            // Navigator
            if (feedReference != null && feedReference.allowNavigator()) {
                Drawable icon = BoltTheme.getTintedDrawable(theme.getContent_navigate_iconImage(), iconColor, true);

                MenuItem item = MenuUtils.addMenuItem(menu, R.id.scrubber_navigator, StringUtils.getLocalisableString(R.string.menu_content_navigator), icon);
                MenuUtils.setEnabled(item, isUnlocked);
            }

            // Save/Unsave (add menu item with one or other)
            MenuItem item;

            // menu_saved means the story is already saved, and selecting it unsaves. menu_save
            // saves.
            if (StoryManager.isSaved(story.getXId())) {
                Drawable icon = BoltTheme.getTintedDrawable(theme.getContent_unsave_iconImage(), iconColor, true);
                item = MenuUtils.addMenuItem(menu, R.id.menu_saved, StringUtils.getLocalisableString(R.string.menu_content_unsave), icon);
            } else {
                Drawable icon = BoltTheme.getTintedDrawable(theme.getContent_save_iconImage(), iconColor, true);
                item = MenuUtils.addMenuItem(menu, R.id.menu_save, StringUtils.getLocalisableString(R.string.menu_content_save), icon);
            }
            item.setVisible(theme.getContent_saveButton_visibility() != BoltTheme.ContentButtonVisibility.hidden);
            MenuUtils.setEnabled(item, isUnlocked);


            // Share
            Drawable icon = BoltTheme.getTintedDrawable(theme.getContent_share_iconImage(), iconColor, true);
            item = MenuUtils.addMenuItem(menu, R.id.menu_share, StringUtils.getLocalisableString(R.string.menu_content_share), icon);
            item.setVisible(theme.getContent_shareButton_visibility() != BoltTheme.ContentButtonVisibility.hidden);
            MenuUtils.setEnabled(item, isUnlocked && story.isShareable());
        }
    }

    /**
     * False when no adapter exists; otherwise the adapter's own allowSpreads flag decides.
     */
    public boolean allowSpreads() {
        ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();
        return adapter != null && adapter.allowSpreads;
    }

    public int getAppBarVerticalOffset() {
        return appBarVerticalOffset;
    }

    public AppBarLayout getAppbar() {
        return binding.appbar;
    }

    public Pair<Story,Story> getSpreadPagesContainingPdfUrl(String absoluteUrl) {
        ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();
        return (adapter != null) ? adapter.getSpreadPagesContainingPdfUrl(absoluteUrl) : null;
    }

    /**
     * The URL is mapped back through the feed reference's rewriter before matching. The method
     * returns true only when the fetched feed contains that story, so before the feed arrives, or
     * without a feed reference, it returns false.
     */
    public boolean navigateToUrl(String absoluteUrl) {
        if (feedReference != null && absoluteUrl != null) {
            Optional<Story> story = storyFromUrl(feedReference.urlRewriter.sourceURL(absoluteUrl));

            if (story.isPresent()) {
                onStorySelected(story.get());
                return true;
            }
        }
        return false;
    }

    /**
     * Partition of the current story (null in the saved timeline) and the first partition seen.
     * onBackPressed compares the two.
     */
    String activePartition = null;
    String topPartition = null;

    // region Androids + Inputs
    @Override
    public void onBackPressed() {
        boolean didConsumeBack = false;

        if (story != null && topPartition != null && !topPartition.equals(activePartition)) {
            Optional<Story> previous = storyFromUrl(story.getAlternateUrl());

            if (previous.isEmpty()) {
                previous = storyFromAlternateUrl(story.getAbsoluteUrl());
            }
            if (previous.isPresent()) {
                onStorySelected(previous.get());
                didConsumeBack = true;
            }
        }

        if (!didConsumeBack) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (pagesContainSpreads) {
            onStorySelected(story, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Inflate & change this view
        binding = DataBindingUtil.setContentView(this, R.layout.activity_content);
        binding.setTheme(App.getTheme());

        setSupportActionBar(binding.toolbar);
        updateHeaderStyle();
        clearFragments();

        // Cleared before setup, which titles the toolbar with the story.
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (App.isReady()) {
            setupWhenAppIsReady(savedInstance);
        } else {
            HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> map = new HashMap<>();

            map.put(AppBroadcastReceiver.Action.AppIsReady, (extras) -> setupWhenAppIsReady(savedInstance));
            localBroadcastReceiver = AppBroadcastReceiver.register(this, map);
        }

        // Listen to appbar offset changes
        binding.appbar.addOnOffsetChangedListener(this);

        binding.toolbar.setNavigationIcon(
                BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(),
                        App.getTheme().getContent_toolbar_tintColour()));
        // The pager's own state is not saved, so after recreation the position comes from the
        // restored story json instead.
        binding.viewpager.setSaveEnabled(false);
        binding.viewpager.registerOnPageChangeCallback(swipeListener);

        Drawable topBarImage = App.getTheme().getContent_toolbarImage();
        if (null != topBarImage) {
            ActionBarHelper.setLogoForActionBar(this, getSupportActionBar(), topBarImage);
        }

        binding.alternateButton.setContentDescription(StringUtils.getLocalisableString(R.string.alternate_navigation_button_title));

        Configuration config = getResources().getConfiguration();
        // The alternate button's height is a quarter of the smaller screen dimension in dp, capped
        // at 150, and its width is three quarters of that. For example, 360dp gives 90dp by 67dp,
        // and 800dp gives 200dp, which is capped to 150dp by 112dp.
        int smallestScreenSize = Integer.min(config.screenWidthDp, config.screenHeightDp);

        final int MAX_IMAGE_SIZE = 150; // in dp
        int imageSize = smallestScreenSize / 4;
        imageSize = (imageSize > MAX_IMAGE_SIZE) ? MAX_IMAGE_SIZE : imageSize;

        int width = (int)(imageSize * 0.75f);
        ViewGroup.LayoutParams params = binding.alternateButton.getLayoutParams();
        params.width = Display.dpToPixels(width);
        params.height = Display.dpToPixels(imageSize);
        binding.alternateButton.setLayoutParams(params);
        binding.alternateButton.invalidate();

        // Jumps to the feed article whose absolute URL equals the current story's alternate URL.
        // Nothing happens before the feed has loaded.
        binding.alternateButton.setOnClickListener((v) -> {
            if (story != null) {
                storyFromUrl(story.getAlternateUrl()).ifPresent(
                        (a) -> onStorySelected(a));
            }
        });

        // Error View
        errorViewHelper = new LoadingErrorViewHelper(binding.contentError);
        configureErrorView();

        // The listener is keyed by hashCode, and onDestroy removes it with the same key. The menu
        // is refreshed at once for the new lock state. The pages are rebuilt on a later
        // main-thread turn with forceReload, because page filtering depends on authorisation.
        App.getAuth().addOnAuthChanged(hashCode(), (state) -> {
            updateMenuItems();
            App.runDelayedOnMainThread(()-> {
                onStorySelected(story, true);
            },0);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so later updateMenuItems calls can rebuild the items as the story changes.
        this.menu = menu;
        updateMenuItems();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        App.getLog().d("Content activity: onDestroy");
        // Undoes the auth, broadcast, page-change and offset registrations made in onCreate before
        // the activity goes away.
        App.getAuth().removeOnAuthChanged(hashCode());

        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
        }

        binding.viewpager.unregisterOnPageChangeCallback(swipeListener);
        binding.appbar.removeOnOffsetChangedListener(this);

        super.onDestroy();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        this.appBarVerticalOffset = verticalOffset;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (story != null) {
            if (id == R.id.menu_save) {
                // For a spread, both pages are saved with their own story indices. A page with
                // auto spread affinity gets an explicit side in its saved json: right for the
                // second page, left for the first. Without a spread, the story is saved at the
                // visible story index.
                Pair<Story, Story> spreads = getFullSpreadPagesFromStory(story);

                if (spreads != null) {
                    if (spreads.second != null) {
                        StoryManager.addToSaved(spreads.second,
                                getPagerIndexFromStory(spreads.second),
                                (json) -> {
                                    if (json != null && spreads.second.getSpreadAffinity() == Story.SpreadAffinity.auto) {
                                        JSONUtils.put(json, "spread_affinity", Story.SpreadAffinity.right.name());
                                    }
                                });
                    }
                    if (spreads.first != null) {
                        StoryManager.addToSaved(spreads.first,
                                getPagerIndexFromStory(spreads.first),
                                (json) -> {
                                    if (json != null && spreads.first.getSpreadAffinity() == Story.SpreadAffinity.auto) {
                                        JSONUtils.put(json, "spread_affinity", Story.SpreadAffinity.left.name());
                                    }
                                });
                    }
                } else {
                    StoryManager.addToSaved(story, getVisiblePagerStoryIndex());
                }

                updateMenuItems();
                return true;
            } else if (id == R.id.menu_saved) {
                // Unsaving mirrors saving: both spread pages are removed when there is a spread,
                // otherwise only the current story at the visible index.
                Pair<Story, Story> spreads = getFullSpreadPagesFromStory(story);

                if (spreads != null) {
                    if (spreads.first != null) {
                        StoryManager.removeFromSaved(spreads.first, getPagerIndexFromStory(spreads.first));
                    }

                    if (spreads.second != null) {
                        StoryManager.removeFromSaved(spreads.second, getPagerIndexFromStory(spreads.second));
                    }
                } else {
                    StoryManager.removeFromSaved(story, getVisiblePagerStoryIndex());
                }

                updateMenuItems();
                return true;

            } else if (id == R.id.menu_share) {
                shareHelper.shareItem(story);
                return true;
            }
        }

        // The scrubber fragment is created once and reused. If its dialog is already showing,
        // nothing else happens. Otherwise its items and index are refreshed, and it is shown only
        // when not already added.
        if (id == R.id.scrubber_navigator && pagedStories != null) {
            if (scrubber == null) {
                scrubber = new ScrubberFragment();
                scrubber.setItems(pagedStories, getVisiblePagerStoryIndex());
                scrubber.setEventListener(new ScrubberFragment.EventListener() {

                    @Override
                    public void onClose() {
                        App.getAnalytics().trackScrubberClose(feedId);
                    }

                    @Override
                    public void onOpen() {
                        App.getAnalytics().trackScrubberOpen(feedId);
                    }

                    @Override
                    public void onSelected(Story story, int index) {
                        if (story != null) {
                            onStorySelected(story);
                            App.getAnalytics().trackScrubberItemSelected(story, index);
                        }
                    }
                });
            } else if (scrubber.getDialog() != null && scrubber.getDialog().isShowing()) {
                return true;
            } else {
                scrubber.setItems(pagedStories, getVisiblePagerStoryIndex());
            }

            if (!scrubber.isAdded()) {
                scrubber.show(getSupportFragmentManager(), "scrubber");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Adds the milliseconds since the last resume to the review manager's interaction time.
        if (resumeTimestamp > 0) {
            ReviewManager.addTimeInteracted((new Date()).getTime() - resumeTimestamp);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumeTimestamp = (new Date()).getTime();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        // Writes the same keys the intent carries, so setupWhenAppIsReady can read either bundle
        // the same way. The feed reference is omitted when null.
        savedInstance.putString(JSON, json);
        savedInstance.putString(SOURCE_SCREEN, sourceScreen);
        savedInstance.putBoolean(RETAIN_CAROUSEL_STATE, retainCarouselState);
        savedInstance.putString(DEEP_LINK, deepLink);
        savedInstance.putString(FEED_ID, feedId);
        if (feedReference != null) {
            savedInstance.putString(FEED_REFERENCE, feedReference.toBundleString());
        }
        super.onSaveInstanceState(savedInstance);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed, so it takes the same partition hop back before
        // leaving.
        onBackPressed();
        return true;
    }
    // endregion

    private final ViewPager2SwipeCallback swipeListener = new ViewPager2SwipeCallback() {

        // The adapter picks the story for a pager position, which may be a spread, and setStory
        // ignores it when it matches the current id.
        @Override
        public void onPageSelected(int index) {
            super.onPageSelected(index);

            ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();

            if (adapter != null) {
                Story story = adapter.getBestStoryForIndex(index);

                if (story != null) {
                    setStory(story);
                }
            }
        }

        // A left swipe counts as forward and a right swipe as backward, each tracked against the
        // story at the destination position.
        @Override
        public void onPageSwipeLeft(int from, int to) {
            ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();

            if (adapter != null) {
                Story story = adapter.getBestStoryForIndex(to);

                if (story != null) {
                    App.getAnalytics().trackSwipeForward(story);
                }
            }
        }

        @Override
        public void onPageSwipeRight(int from, int to) {
            ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();

            if (adapter != null) {
                Story story = adapter.getBestStoryForIndex(to);

                if (story != null) {
                    App.getAnalytics().trackSwipeBackward(story);
                }
            }
        }

        // The instanceof check also fails for a null adapter, so only article pagers forward
        // visibility changes to the page's fragment.
        @Override
        public void onPageVisibilityChange(int index, boolean isVisible) {
            // Tell the page's fragment that its visibility changed.
            if (binding.viewpager.getAdapter() instanceof ArticleContentPagerAdapter) {
                ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter) binding.viewpager.getAdapter();

                if (adapter != null) {
                    final ContentFragment contentFragment = adapter.getFragment(index);
                    if (contentFragment != null) {
                        contentFragment.onVisibilityChanged(isVisible);
                    }
                }
            }
        }
    };

    /*
     * @param showToolbar if true, expands the app bar; if false, collapses it.
     *                    Nothing happens if this is already the requested state.
     */
    public void showToolbar(boolean showToolbar) {
        // Animates the app bar only when the requested state differs from the last request,
        // without checking the bar's actual position.
        if(showToolbar != targetToolbarVisibility) {
            targetToolbarVisibility = showToolbar;
            binding.appbar.setExpanded(showToolbar, true);
        }
    }
}
