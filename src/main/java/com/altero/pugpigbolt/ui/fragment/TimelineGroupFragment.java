/*
 * Shows a group of feeds as pages of a ViewPager2, with a timeline tab bar for the feeds and an
 * optional section tab bar that narrows those tabs to one collection. onCreate reads the factory
 * arguments and builds a FeedResultViewModel. onCreateView inflates the layout, prepares the base
 * section theme and observes the feed result. A success goes through setActiveFeeds: it configures
 * the pager adapter, builds the section tabs and then the timeline tabs, and restores the saved
 * feed. A failure shows the error view. selectFeed keeps the section tab, timeline tab, pager page
 * and toolbar colours in step, guarded by isSelectingFeed, and the chosen feed per group is kept
 * in shared preferences under "TGF_SELECTED_FEEDID_" plus the group.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.ViewPager2SwipeCallback;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.viewmodel.FeedResultViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A 'timeline' container which is used to create two tabs.
 *
 * 1. A horizontal tab (TabLayout) bar which lists the Timelines.
 * 2. A "Sections" tab list (TabLayout) - a means to segment timeline also by 'Section'.
 */
public class TimelineGroupFragment extends Fragment {

    /**
     * Builds a fragment for a named group. The selected feed and story ids become the adapter's
     * initial selection only when both are non-null. The listener is kept in a field rather than
     * the arguments, so a fragment recreated from its arguments has no listener.
     */
    public static TimelineGroupFragment create(String timelineGroup, String selectedFeedId, String selectedStoryId,
            boolean retainCarouselState, String tabGroup, String filterGroup, Runnable onCreateViewListener) {
        TimelineGroupFragment fragment = new TimelineGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TIMELINE_GROUP, timelineGroup);
        bundle.putString(STATE_SELECTED_FEED_ID, selectedFeedId);
        bundle.putString(STATE_SELECTED_STORY_ID, selectedStoryId);
        bundle.putBoolean(RETAIN_CAROUSEL_STATE, retainCarouselState);
        bundle.putString(TAB_GROUP, tabGroup);
        bundle.putString(FILTER_GROUP, filterGroup);

        fragment.setArguments(bundle);
        fragment.setOnCreateViewListener(onCreateViewListener);
        return fragment;
    }

    /**
     * Builds a fragment for a dynamic feed string with no TIMELINE_GROUP, so onCreate uses "" as
     * the group and "Dynamic" as the analytics group.
     */
    public static TimelineGroupFragment createDynamic(String dynamicFeed, boolean retainCarouselState,
            String tabGroup, String filterGroup, Runnable onCreateViewListener) {
        TimelineGroupFragment fragment = new TimelineGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putString(DYNAMIC, dynamicFeed);
        bundle.putBoolean(RETAIN_CAROUSEL_STATE, retainCarouselState);
        bundle.putString(ANALYTICS_GROUP, "Dynamic");
        bundle.putString(TAB_GROUP, tabGroup);
        bundle.putString(FILTER_GROUP, filterGroup);

        fragment.setArguments(bundle);
        fragment.setOnCreateViewListener(onCreateViewListener);
        return fragment;
    }

    /**
     * Like createDynamic, but passes a single feed id under DYNAMIC_FEED_ID, which onCreate hands
     * to the view model factory.
     */
    public static TimelineGroupFragment createForFeedId(String feedId, boolean retainCarouselState,
            String tabGroup, String filterGroup, Runnable onCreateViewListener) {
        TimelineGroupFragment fragment = new TimelineGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putString(DYNAMIC_FEED_ID, feedId);
        bundle.putBoolean(RETAIN_CAROUSEL_STATE, retainCarouselState);
        bundle.putString(ANALYTICS_GROUP, "Dynamic");
        bundle.putString(TAB_GROUP, tabGroup);
        bundle.putString(FILTER_GROUP, filterGroup);

        fragment.setArguments(bundle);
        fragment.setOnCreateViewListener(onCreateViewListener);
        return fragment;
    }

    /**
     * Writes the selected feed id for a group under the same preference key that
     * restorePersistentState reads; apply() writes in the background without blocking the caller.
     */
    public static void setActiveFeedForGroup(String group, String feedId) {
        App.getSharedPreferences().edit().putString("TGF_SELECTED_FEEDID_" + group, feedId).apply();
    }

    /**
     * Keys for the argument bundle, which are read back in onCreate and configureTimelinePager.
     */
    private static final String TIMELINE_GROUP = "TIMELINE_GROUP";
    private static final String ANALYTICS_GROUP = "ANALYTICS_GROUP";
    private static final String STATE_SELECTED_FEED_ID = "TGF_SELECTED_FEEDID";
    private static final String STATE_SELECTED_STORY_ID = "TGF_SELECTED_STORY_ID";
    private static final String DYNAMIC = "TIMELINE_DYNAMIC";
    private static final String DYNAMIC_FEED_ID = "TIMELINE_FEEDID";
    private static final String RETAIN_CAROUSEL_STATE = "RETAIN_CAROUSEL_STATE";
    private static final String TAB_GROUP = "TAB_GROUP";
    private static final String FILTER_GROUP = "FILTER_GROUP";

    /**
     * Scoped to this fragment, so it supplies the group name used for theme lookup, preference
     * keys and analytics screen names.
     */
    private FeedResultViewModel viewModel;
    private TimelinePagerAdapter adapter;
    private ViewPager2SwipeCallback pageChangedListener;
    /**
     * Empty until the first feed result arrives. setActiveFeeds checks for emptiness to decide
     * whether to save the previous selection before replacing the feeds.
     */
    private List<FeedReference> activeFeeds = new ArrayList<>();
    /**
     * Slug of the section whose feeds the timeline tab bar lists, or null when no section is
     * active; loadTimelineTabs filters on it and selectFeed changes it.
     */
    private String activeSection;

    private LoadingMaskHelper loadingMaskHelper;
    private LoadingErrorViewHelper errorViewHelper;
    private FragmentTimelinegroupBinding binding;

    private Runnable onCreateViewListener;
    /**
     * Set only while onConfigurationChanged moves the pager, so those jumps do not reach
     * selectFeed or the analytics swipe callbacks.
     */
    private boolean ignorePageChangedListener;
    /**
     * Re-entry guard for selectFeed. Selecting tabs inside selectFeed fires the tab listeners,
     * which call selectFeed again and return at once; the timeline tab listener also uses it to
     * skip analytics for selections the code made itself.
     */
    private boolean isSelectingFeed;
    /**
     * Last orientation seen, so onConfigurationChanged acts only on orientation changes and
     * ignores other configuration changes.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Non-empty slugs of the "timeline" collections loaded in loadSectionTabs; with no active
     * section, loadTimelineTabs hides feeds whose parents include any of them.
     */
    private final Set<String> sections = new HashSet<>();
    /**
     * Per-slug section themes; updateSectionTabTheme picks the light or dark map by the dark-mode
     * state at the time it is called.
     */
    private final Map<String, BoltTheme.CollectionParent> lightSectionTabBarThemes = new HashMap<>();
    private final Map<String, BoltTheme.CollectionParent> darkSectionTabBarThemes = new HashMap<>();

    /**
     * Set in onCreateView, either from the theme's collection parent for this group or built from
     * timeline picker values. It is the fallback for sections without their own theme and the
     * starting point that loadSectionTheme copies.
     */
    private BoltTheme.CollectionParent baseSectionTabBarTheme;

    private boolean shouldRetainCarouselState = false;
    private String tabGroup = null;
    private String filterGroup = null;

    /**
     * Colours both tab bars and, when the activity supports it, the status bar and toolbar. It
     * uses the feed's theme when a feed is given and the app theme otherwise; the failure path
     * calls it with null. With null, the toolbar background comes from the timeline picker
     * background colour.
     */
    private void applyFeedTheme(FeedReference feed) {
        FeedReference.FeedTheme feedTheme = null;
        int backgroundColour;
        int tintColour;


        if (feed != null) {
            feedTheme = feed.getTheme();
        }

        if (feed != null) {
            backgroundColour = feedTheme.getToolbarBackgroundColour();
        } else {
            backgroundColour = App.getTheme().getTimelinepicker_backgroundColour();
        }

        if (feed != null) {
            tintColour = feedTheme.getToolbarTintColour();
        } else {
            tintColour = App.getTheme().getTimeline_toolbar_tintColour();
        }

        int pickerBackgroundColour = feed != null ? feedTheme.getTimelinePickerBackgroundColour() : App.getTheme().getTimelinepicker_backgroundColour();
        int pickerTintColour = feed != null ? feedTheme.getTimelinepicker_tintColour() : App.getTheme().getTimelinepicker_tintColour();
        int pickerFontColour = feed != null ? feedTheme.getTimelinepicker_font_colour() : App.getTheme().getTimelinepicker_font_colour();
        int pickerSelectedFontColour = feed != null ? feedTheme.getTimelinepicker_selected_font_colour() : App.getTheme().getTimelinepicker_selected_font_colour();

        String pickerImageUrl = null;
        // The logo URL is passed only when the feed theme has one, so the app-theme path and feeds
        // without a logo pass null to applyDynamicActionBar.
        if(feedTheme != null && feedTheme.toolbarLogoImageUrl != null) {
            pickerImageUrl = feedTheme.toolbarLogoImageUrl.toExternalForm();
        }

        String feedTitle = feed != null ? feed.title : "";

        // Tab gravity always comes from the base section theme's timeline alignment and not from
        // the feed.
        binding.tabbar.setTabGravity(baseSectionTabBarTheme.timeline_alignment);
        binding.tabbar.setTabTextColors(pickerFontColour, pickerSelectedFontColour);
        binding.tabbar.setSelectedTabIndicatorColor(pickerTintColour);

        // The indicator height is set to 0 when nothing is selected or the selected tab's view is
        // GONE (a hidden feed), so no line shows under an invisible tab.
        TabLayout.Tab selectedTab = binding.tabbar.getTabAt(binding.tabbar.getSelectedTabPosition());
        boolean hasSelectedItem = selectedTab != null && selectedTab.view.getVisibility() != View.GONE;
        binding.tabbar.setSelectedTabIndicatorHeight(hasSelectedItem ? App.getTheme().getTimelinepicker_selected_lineheight() : 0);
        binding.tabbar.setBackgroundColor(pickerBackgroundColour);

        binding.sectionTabbar.setTabGravity(baseSectionTabBarTheme.collection_alignment);
        binding.sectionTabbar.setBackgroundColor(baseSectionTabBarTheme.background_colour);
        binding.sectionTabbar.setSelectedTabIndicatorColor(baseSectionTabBarTheme.tint_colour);
        // INVALID_POSITION means no section is selected, for example when the current feed belongs
        // to no section, so the section indicator is hidden.
        binding.sectionTabbar.setSelectedTabIndicatorHeight(binding.sectionTabbar.getSelectedTabPosition() != TabLayout.Tab.INVALID_POSITION ? App.getTheme().getTimelinepicker_selected_lineheight() : 0);

        Activity activity = getActivity();
        // Activities that do not implement AppearanceUpdater keep their own status bar and
        // toolbar; only the tab bars are themed.
        if (activity instanceof ActionBarHelper.AppearanceUpdater) {
            ThemeUtils.themeStatusBar(activity.getWindow(), backgroundColour);
            ActionBarHelper.AppearanceUpdater appearanceUpdater = ((ActionBarHelper.AppearanceUpdater)activity);
            appearanceUpdater.updateToolbarAppearance(null, null, tintColour, backgroundColour);
            appearanceUpdater.applyDynamicActionBar(feedTitle, pickerImageUrl);
        }
    }

    /**
     * On the first result it creates the adapter with the argument-based selection. Later results
     * reuse the adapter already on the pager and only swap its feeds, so the argument selection
     * applies once per adapter. It then sets a new swipe callback that turns page changes into
     * feed selection and analytics.
     */
    private void configureTimelinePager(final ArrayList<FeedReference> feeds) {
        adapter = ((TimelinePagerAdapter)binding.viewpager.getAdapter());

        if (adapter == null) {
            String feedId = (getArguments() != null) ? getArguments().getString(STATE_SELECTED_FEED_ID) : null;
            String storyId = (getArguments() != null) ? getArguments().getString(STATE_SELECTED_STORY_ID) : null;
            // Example: feed "a" with story "s" gives Pair("a", "s"); feed "a" with a null story
            // gives no pair at all.
            Pair<String, String> selectionState = feedId != null && storyId != null ? new Pair<>(feedId, storyId) : null;

            adapter = new TimelinePagerAdapter(this, feeds, selectionState, shouldRetainCarouselState, tabGroup, filterGroup);
            binding.viewpager.setAdapter(adapter);
        } else {
            adapter.setFeeds(feeds);
        }

        // Keeps one page on each side of the current page alive.
        binding.viewpager.setOffscreenPageLimit(1);

        // A single feed gets no swiping; a reused pager swipes again once there are more.
        binding.viewpager.setUserInputEnabled(feeds.size() != 1);

        // Track user swipes
        if (pageChangedListener != null) {
            // Each result registers a new callback. Removing the previous one stops page changes
            // from calling selectFeed and the analytics tracker once for every earlier result.
            binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }
        pageChangedListener = new ViewPager2SwipeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (ignorePageChangedListener) {
                    return;
                }

                // Select the feed matching the position.
                super.onPageSelected(position);

                // Maps the new page back to its feed and runs the normal selection, so the tabs
                // and toolbar follow swipes and calls to setCurrentItem.
                FeedReference feed = adapter.getFeed(position);
                selectFeed(feed, true);
            }

            @Override
            public void onPageSwipeLeft(int startPosition, int toPosition) {
                // Positions index the list passed to this call, which is the same list given to
                // the adapter above.
                FeedReference fromFeed = feeds.get(startPosition);
                FeedReference toFeed = feeds.get(toPosition);

                String fromScreen = viewModel.getAnalyticsScreenName(fromFeed.identifier);
                String toScreen = viewModel.getAnalyticsScreenName(toFeed.identifier);

                // Reports the page left and the page reached by their analytics screen names; only
                // the starting feed's id is passed.
                App.getAnalytics().trackSwipeForward(fromScreen, toScreen, fromFeed.identifier, null, null);
            }

            @Override
            public void onPageSwipeRight(int startPosition, int toPosition) {
                FeedReference fromFeed = feeds.get(startPosition);
                FeedReference toFeed = feeds.get(toPosition);

                String fromScreen = viewModel.getAnalyticsScreenName(fromFeed.identifier);
                String toScreen = viewModel.getAnalyticsScreenName(toFeed.identifier);

                App.getAnalytics().trackSwipeBackward(fromScreen, toScreen, fromFeed.identifier, null, null);
            }
        };
        binding.viewpager.registerOnPageChangeCallback(pageChangedListener);
    }

    /**
     * Posts the work so it runs after the next layout pass, when the tab widths are known. It then
     * scrolls each bar to its selected tab, and does nothing if the view is gone.
     */
    private void ensureSelectedTabsVisible() {
        View view = getView();
        if (view != null) {
            view.post(() -> {
                TabLayout.Tab sectionTab = binding.sectionTabbar.getTabAt(binding.sectionTabbar.getSelectedTabPosition());
                if (sectionTab != null) {
                    binding.sectionTabbar.setScrollPosition(sectionTab.getPosition(), 0, true);
                }
                TabLayout.Tab tab = binding.tabbar.getTabAt(binding.tabbar.getSelectedTabPosition());
                if (tab != null) {
                    binding.tabbar.setScrollPosition(tab.getPosition(), 0, true);
                }
            });
        }
    }

    /**
     * Rebuilds the section bar from the collection_parents array, taking only entries whose type
     * is "timeline". Tabs are added unselected, so no section is chosen until selectFeed picks
     * one. The selection listener is attached only when at least one tab was made, and the bar is
     * GONE otherwise.
     */
    private void loadSectionTabs(JSONArray collections) {
        sections.clear();
        // No section tab is selected any more, so selectFeed selects the feed's section again.
        activeSection = null;
        lightSectionTabBarThemes.clear();
        darkSectionTabBarThemes.clear();
        binding.sectionTabbar.removeAllTabs();
        binding.sectionTabbar.clearOnTabSelectedListeners();

        boolean hasItems = false;
        for (int i = 0; i < collections.length(); i++) {
            try {
                JSONObject collection = collections.getJSONObject(i);
                if (!"timeline".equals(collection.optString("type"))) {
                    continue;
                }

                TabLayout.Tab tab = binding.sectionTabbar.newTab();
                // Gets the bar's own tab text colours first; updateSectionTabTheme then replaces
                // the colour and font for the tab's section.
                TextView customView = new TextView(App.getContext());
                customView.setText(collection.optString("name"));
                customView.setMaxLines(1);
                customView.setSingleLine(true);
                customView.setEllipsize(TextUtils.TruncateAt.END);
                customView.setGravity(Gravity.CENTER_VERTICAL);
                customView.setTextColor(binding.sectionTabbar.getTabTextColors());
                tab.setCustomView(customView);
                hasItems = true;

                // A collection with an empty slug still gets a tab, but with a null tag, no entry
                // in sections and no per-section theme.
                String slug = collection.optString("slug");
                if (!TextUtils.isEmpty(slug)) {
                    sections.add(slug);

                    // Tag items with slug
                    tab.setTag(slug);

                    // loadSectionTheme returns the base theme for a missing light or dark object,
                    // so that map then holds the base for this slug.
                    JSONObject themes = JSONUtils.optJSONObject(collection, "themes");
                    BoltTheme.CollectionParent lightTheme = loadSectionTheme(themes.optJSONObject("light"));
                    if (lightTheme != null) {
                        lightSectionTabBarThemes.put(slug, lightTheme);
                    }
                    BoltTheme.CollectionParent darkTheme = loadSectionTheme(themes.optJSONObject("dark"));
                    if (darkTheme != null) {
                        darkSectionTabBarThemes.put(slug, darkTheme);
                    }
                }
                updateSectionTabTheme(tab, tab.isSelected());
                // Adding without selecting fires no listener, so building the bar never moves the
                // pager.
                binding.sectionTabbar.addTab(tab, false);
            } catch (JSONException e) {
                // Ignore
            }
        }

        if (hasItems) {
            // Picking a section moves to the first feed in that section through selectFeed, which
            // sets activeSection and rebuilds the timeline tabs for it.
            binding.sectionTabbar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    String section = (String)tab.getTag();
                    FeedReference firstFeed = adapter.firstFeedWithCollectionParent(section);
                    selectFeed(firstFeed, true);
                    updateSectionTabTheme(tab, true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    updateSectionTabTheme(tab, false);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Do nothing
                }
            });
        }

        binding.sectionTabbar.setVisibility(hasItems ? View.VISIBLE : View.GONE);
    }

    /**
     * A null theme returns the shared base instance itself. Otherwise it returns a duplicate of
     * the base with the JSON colours and fonts laid over it and its fonts loaded, so the base is
     * not changed.
     */
    private BoltTheme.CollectionParent loadSectionTheme(JSONObject theme) {
        if (theme == null) {
            return baseSectionTabBarTheme;
        }

        BoltTheme.CollectionParent result = baseSectionTabBarTheme.duplicate();

        result.applyColours(theme, false);
        result.applyFonts(theme, false);

        result.loadFonts(false);

        return result;
    }

    /**
     * Rebuilds the timeline bar from the adapter's feeds, filtered by activeSection and the loaded
     * sections. Each tab is tagged with its feed id, which the listener and selectFeed use to
     * match tabs to feeds. It then shows or hides the bar and attaches the listener that drives
     * selectFeed.
     */
    private void loadTimelineTabs() {
        // Load the view feeds as tabs
        binding.tabbar.removeAllTabs();
        binding.tabbar.clearOnTabSelectedListeners();

        int visibleTabs = 0;
        for (int i = 0, ii = adapter.getItemCount(); i < ii; i++) {
            FeedReference feed = adapter.getFeed(i);

            // With no active section, a feed gets a tab only if none of its collection parents is
            // a loaded section slug. The assignment inside the if sets skipFeed to true on
            // the first match. Feeds with no parents always get a tab. Example: with sections
            // {news, sport}, a feed with parents [sport] is skipped, while parents [] or [weather]
            // are shown.
            boolean skipFeed = true;
            if (activeSection == null) {
                skipFeed = !feed.collectionParents.isEmpty();
                if (skipFeed) {
                    for (String collectionParent : feed.collectionParents) {
                        if (skipFeed = sections.contains(collectionParent)) {
                            break;
                        }
                    }
                }
            } else {
                // With an active section, only feeds that list that slug among their collection
                // parents get a tab.
                skipFeed = !feed.collectionParents.contains(activeSection);
            }

            if (skipFeed) {
                continue;
            }

            TabLayout.Tab tab = binding.tabbar.newTab();
            tab.setTag(adapter.getFeedId(i));

            TextView customView = new TextView(App.getContext());
            customView.setText(adapter.getPageTitle(i));
            customView.setMaxLines(1);
            customView.setSingleLine(true);
            customView.setEllipsize(TextUtils.TruncateAt.END);
            customView.setGravity(Gravity.CENTER_VERTICAL);
            tab.setCustomView(customView);

            // Styled with the feed's own theme here, because the adapter lookup in the
            // two-argument overload is not needed.
            updateTimelineTabTheme(tab, tab.isSelected(), feed.getTheme());

            // Hidden feeds still get a tab, so selectFeed's search by tag finds them. The tab view
            // is GONE, and only visible tabs are counted.
            boolean hidden = adapter.isHidden(i);
            if (!hidden) {
                visibleTabs++;
            }
            tab.view.setVisibility(hidden ? View.GONE : View.VISIBLE);
            binding.tabbar.addTab(tab, false);
        }

        // Hide the tab bar if we only have one item ONLY if we don't have any sections tabs too.
        FragmentActivity ctx = getActivity();
        if (ctx instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) ctx).getSupportActionBar();
            if (actionBar != null)
                if (binding.sectionTabbar.getVisibility() == View.VISIBLE || visibleTabs > 1) {
                    binding.tabbar.setVisibility(View.VISIBLE);
                    actionBar.setElevation(0);
                } else {
                    binding.tabbar.setVisibility(View.GONE);
                    actionBar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
                }

        }

        // Listen to events
        binding.tabbar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The current page is read before selectFeed moves the pager, so the analytics
                // call below reports the feed that was left.
                String feedId = (String)tab.getTag();
                FeedReference feed = adapter.firstFeedWithId(feedId);
                int currentPosition = binding.viewpager.getCurrentItem();
                selectFeed(feed, true);
                updateTimelineTabTheme(tab, true);

                // Track this action
                if (!isSelectingFeed) {
                    String currentFeedId = adapter.getFeedId(currentPosition);
                    // currentScreen is the tapped feed's screen and lastScreen is the screen of
                    // the page shown before the tap.
                    String currentScreen = viewModel.getAnalyticsScreenName(feedId);
                    String lastScreen = viewModel.getAnalyticsScreenName(currentFeedId);
                    App.getAnalytics().trackTimelinePickerTapped(currentScreen, feedId, lastScreen, currentFeedId, tabGroup, filterGroup);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTimelineTabTheme(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Invoked on a second tap on the feed which is selected.
                scrollToTop();
            }
        });
    }

    /**
     * Reselects the feed saved for this group, without animation. If the stored id matches no feed
     * and the adapter returns null, selectFeed does nothing and the pager stays where it is.
     */
    private void restorePersistentState() {
        if (adapter != null) {
            String activeFeedId = App.getSharedPreferences().getString("TGF_SELECTED_FEEDID_" + viewModel.getGroup(), null);
            FeedReference activeFeed = adapter.firstFeedWithId(activeFeedId);
            selectFeed(activeFeed, false);
        }
    }

    /**
     * Stores the current page's feed id for the group, or "" when the pager reports position -1.
     * It does nothing before an adapter exists.
     */
    private void savePersistentState() {
        if (adapter != null) {
            int position = binding.viewpager.getCurrentItem();
            String currentFeedId = position != -1 ? adapter.getFeedId(position) : "";
            setActiveFeedForGroup(viewModel.getGroup(), currentFeedId);
        }
    }

    /**
     * Syncs every control to one feed. First it finds the first section tab whose slug is among
     * the feed's parents and, if the section changed, selects it and rebuilds the timeline tabs.
     * Next it selects the feed's timeline tab, then moves the pager, then applies the feed's
     * theme. A null feed changes nothing. The tabs must be rebuilt before the tab search, or the
     * feed's tab would be missing when its section was not shown.
     */
    private void selectFeed(FeedReference feedToSelect, boolean animated) {
        if (isSelectingFeed) {
            return;
        }

        isSelectingFeed = true;
        if (feedToSelect != null) {
            // Select the section containing that feed
            TabLayout.Tab tab = null;
            for (int i = 0, ii = binding.sectionTabbar.getTabCount(); i < ii; i++) {
                tab = binding.sectionTabbar.getTabAt(i);
                if (feedToSelect.collectionParents.contains(tab.getTag())) {
                    break;
                }
                // Reset on each miss, so after the loop tab holds a matching section or null.
                tab = null;
            }

            String section = tab != null ? (String)tab.getTag() : null;
            if (!Objects.equals(activeSection, section)) {
                activeSection = section;
                // A null tab clears the section selection, so the feed's timeline tabs are those
                // of the no-section filter. The section listener fires here but returns at once
                // through the guard.
                binding.sectionTabbar.selectTab(tab);
                loadTimelineTabs();
            }

            // Find the tab for the feed, if it exists and select it
            for (int i = 0, ii = binding.tabbar.getTabCount(); i < ii; i++) {
                TabLayout.Tab feedTab = binding.tabbar.getTabAt(i);
                if (feedToSelect.identifier.equals(feedTab.getTag())) {
                    if (!feedTab.isSelected()) {
                        feedTab.select();

                        // Scroll the selected item into focus
                        binding.tabbar.post(() ->
                                binding.tabbar.setScrollPosition(feedTab.getPosition(), 0, true, false));
                    }
                    break;
                }
            }

            // Navigate to the feed in the ViewPager
            int position = adapter.indexOfFeedId(feedToSelect.identifier);
            // The pager is only moved when the page differs, which avoids a redundant page change
            // and its callback.
            if (position != binding.viewpager.getCurrentItem()) {
                binding.viewpager.setCurrentItem(position, animated);
            }

            // Runs last so the indicator heights in applyFeedTheme see the tab selections made
            // above.
            applyFeedTheme(feedToSelect);
        }
        isSelectingFeed = false;
    }

    /**
     * Writes the current page to preferences only when feeds were already shown, then replaces
     * them. The order matters: the pager first, because the tab builders read the adapter. Section
     * tabs before timeline tabs, because loadSectionTabs resets activeSection and the sections
     * that filter the timeline tabs and sets the section bar visibility that loadTimelineTabs
     * checks. Finally the saved feed is reselected.
     */
    private void setActiveFeeds(JSONArray collectionParents, ArrayList<FeedReference> feeds) {
        if (!this.activeFeeds.isEmpty()) {
            savePersistentState();
        }
        this.activeFeeds = feeds;

        binding.timelinegroupError.setVisibility(View.GONE);

        configureTimelinePager(feeds);
        loadSectionTabs(collectionParents);
        loadTimelineTabs();
        restorePersistentState();

        loadingMaskHelper.hide();
        errorViewHelper.hide();
    }

    private void showError(FeedFailure error) {
        errorViewHelper.message.setText(error.getMessage());
        // INVISIBLE hides the retry button while keeping its space in the layout; no retry is
        // offered when there are no authorised feeds.
        errorViewHelper.retryButton.setVisibility(error.getType() == FeedFailure.Type.NO_AUTHORISED_FEEDS ? View.INVISIBLE : View.VISIBLE);
        errorViewHelper.fadeIn();

        loadingMaskHelper.hide();
    }

    private void showLoadingMask() {
        loadingMaskHelper.show();
        errorViewHelper.hide();
    }

    /**
     * Styles a section tab's text for its selected or unselected state, using the slug's theme for
     * the current light or dark mode and falling back to the base theme. Tabs without a custom
     * view are left unchanged.
     */
    private void updateSectionTabTheme(TabLayout.Tab tab, boolean selected) {
        View view = tab.getCustomView();
        TextView textView = view != null ? (TextView)tab.getCustomView() : null;
        if (textView != null) {
            String section = (String)tab.getTag();
            Map<String, BoltTheme.CollectionParent> map = AppUtils.isAppInDarkmode() ? darkSectionTabBarThemes : lightSectionTabBarThemes;
            BoltTheme.CollectionParent theme = map.get(section);

            if (theme == null) {
                theme = baseSectionTabBarTheme;
            }

            if (selected) {
                textView.setTextColor(theme.selected_font_colour);
                textView.setTypeface(theme.selected_font);
                theme.selected_fontstyle.transform(textView);
                theme.selected_fontstyle.apply(textView, 14);
            } else {
                textView.setTextColor(theme.font_colour);
                textView.setTypeface(theme.font);
                theme.fontstyle.transform(textView);
                theme.fontstyle.apply(textView, 14);
            }
        }
    }

    /**
     * Finds the feed by the tab's id tag for its colours; if the adapter has no such feed, the tab
     * keeps its current style.
     */
    private void updateTimelineTabTheme(TabLayout.Tab tab, boolean selected) {
        String feedId = (String)tab.getTag();
        FeedReference feed = adapter.firstFeedWithId(feedId);
        if (feed != null) {
            updateTimelineTabTheme(tab, selected, feed.getTheme());
        }
    }

    /**
     * Only the font colour can come from the feed theme, falling back to the app theme when there
     * is none. The typeface and font style always come from the app's timeline picker settings.
     */
    private void updateTimelineTabTheme(TabLayout.Tab tab, boolean selected, FeedReference.FeedTheme feedTheme) {
        View customView = tab.getCustomView();
        TextView textView = customView != null ? (TextView)tab.getCustomView() : null;
        if (textView != null) {
            if (selected) {
                int fontColour = feedTheme != null ? feedTheme.getTimelinepicker_selected_font_colour() : App.getTheme().getTimelinepicker_selected_font_colour();
                textView.setTextColor(fontColour);
                textView.setTypeface(App.getTheme().getTimelinepicker_selected_font());
                App.getTheme().timelinepicker_selected_fontstyle.transform(textView);
                App.getTheme().timelinepicker_selected_fontstyle.apply(textView, 14);
            } else {
                int fontColour = feedTheme != null ? feedTheme.getTimelinepicker_font_colour() : App.getTheme().getTimelinepicker_font_colour();
                textView.setTextColor(fontColour);
                textView.setTypeface(App.getTheme().getTimelinepicker_font());
                App.getTheme().timelinepicker_fontstyle.transform(textView);
                App.getTheme().timelinepicker_fontstyle.apply(textView, 14);
            }
            // Marks the tab text for a new layout pass so the new font style is measured.
            textView.forceLayout();
        }
    }

    /**
     * Ignores pages outside 0 to itemCount-1. A valid move fires the page callback, which runs
     * selectFeed so the tabs and theme follow.
     */
    public void goToPage(int pageNumber) {
       //if the timeline is up and going...
        if (adapter != null && adapter.getItemCount() > pageNumber && pageNumber >=0) {
            binding.viewpager.setCurrentItem(pageNumber);
        }
    }

    /**
     * False when there is no adapter or no fragment for the current page, and true only when that
     * fragment reports a vertical scroll of 0.
     */
    public boolean isScrolledToTop() {
        TimelineFragment fragment = adapter != null ? adapter.getFragment(binding.viewpager.getCurrentItem()) : null;
        return fragment != null && fragment.getScrollYPosition() == 0;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs only when the orientation actually changed.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            int currentPage = binding.viewpager.getCurrentItem();

            // The flag keeps both jumps from running selectFeed. Save and restore then reselect
            // the current feed, so tabs and theme match the page the pager ends on.
            ignorePageChangedListener = true;
            // Go to the first page, then back to the current one
            binding.viewpager.setCurrentItem(0, false);
            binding.viewpager.setCurrentItem(currentPage, false);
            ignorePageChangedListener = false;

            savePersistentState();
            restorePersistentState();

            ensureSelectedTabsVisible();
        }
    }

    /**
     * Writes the feed requested in the arguments as the group's saved feed before the view model
     * exists, so the later restorePersistentState selects it. The view model comes from this
     * fragment's ViewModelProvider, so it is kept across configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // group defaults to "". analyticsGroup defaults to the group unless the dynamic factories
        // set "Dynamic". The arguments are kept when the fragment is recreated.
        Bundle args = getArguments( );

        String group = args != null ? args.getString(TIMELINE_GROUP, "") : "";
        String analyticsGroup = args != null ? args.getString(ANALYTICS_GROUP, group) : "";
        String selectedFeedId = args != null ? args.getString(STATE_SELECTED_FEED_ID) : null;
        String dynamicFeed = args != null ? args.getString(DYNAMIC) : null;
        String feedId = args != null ? args.getString(DYNAMIC_FEED_ID) : null;
        shouldRetainCarouselState = args != null && args.getBoolean(RETAIN_CAROUSEL_STATE);
        tabGroup = (args != null) ? args.getString(TAB_GROUP, "") : "";
        filterGroup = (args != null) ? args.getString(FILTER_GROUP, "") : "";

        if (!TextUtils.isEmpty(group) && !TextUtils.isEmpty(selectedFeedId)) {
            setActiveFeedForGroup(group, selectedFeedId);
        }

        FeedResultViewModel.Factory factory = new FeedResultViewModel.Factory(analyticsGroup, group, feedId, dynamicFeed);
        viewModel = new ViewModelProvider(this, factory).get(FeedResultViewModel.class);

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the view and all helpers, then observes the feed result for the view's lifecycle.
        // A success builds pager and tabs through setActiveFeeds, and a failure shows the error
        // view.
        final BoltTheme theme = App.getTheme();

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timelinegroup, container, false);
        binding.setTheme(theme);

        // Stores the starting orientation so onConfigurationChanged can tell later rotations
        // apart.
        orientation = requireActivity().getResources().getConfiguration().orientation;

        // Runs the caller's callback once the binding exists and before any feed result is
        // observed.
        if (onCreateViewListener != null) {
            onCreateViewListener.run();
        }

        // Sets the alignment to 0 on the app-wide theme's picker font styles, which the timeline
        // tabs use, so every user of those style objects sees the change.
        theme.timelinepicker_selected_fontstyle.alignment = 0;
        theme.timelinepicker_fontstyle.alignment = 0;
        // Looks up a section theme by this view model's group. Without one, the base is built from
        // the timeline picker settings so section tabs look like timeline tabs.
        baseSectionTabBarTheme = theme.collectionParents.get(viewModel.getGroup());

        if (baseSectionTabBarTheme == null) {
            baseSectionTabBarTheme = new BoltTheme.CollectionParent();
            baseSectionTabBarTheme.tint_colour = theme.getTimelinepicker_tintColour();
            baseSectionTabBarTheme.background_colour = theme.getTimelinepicker_backgroundColour();
            baseSectionTabBarTheme.font_colour = theme.getTimelinepicker_font_colour();
            baseSectionTabBarTheme.selected_font_colour = theme.getTimelinepicker_selected_font_colour();
            baseSectionTabBarTheme.font = theme.getTimelinepicker_font();
            baseSectionTabBarTheme.selected_font = theme.getTimelinepicker_selected_font();
            baseSectionTabBarTheme.selected_fontstyle = theme.timelinepicker_selected_fontstyle;
            baseSectionTabBarTheme.fontstyle = theme.timelinepicker_fontstyle;
            baseSectionTabBarTheme.timeline_alignment = theme.timelinepicker_alignment;
            baseSectionTabBarTheme.collection_alignment = theme.timelinepicker_collection_alignment;
        } else {
            baseSectionTabBarTheme.loadFonts(false);
        }

        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, theme.getTimeline_backgroundColour());

        errorViewHelper = new LoadingErrorViewHelper(binding.timelinegroupError);
        errorViewHelper.title.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title));
        errorViewHelper.title.setTextColor(theme.getTimeline_error_intro_text_colour());
        errorViewHelper.message.setTextColor(theme.getTimeline_error_description_text_colour());
        errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));
        errorViewHelper.retryButton.setTextColor(theme.getTimeline_error_retry_button_tint_colour());
        errorViewHelper.retryButton.setBackgroundTintList(ColorStateList.valueOf(theme.getTimeline_error_retry_button_background_colour()));
        // The retry button shows the loading mask again and asks the catalog feed to update.
        errorViewHelper.retryButton.setOnClickListener(v -> {
            showLoadingMask();
            App.getCatalogFeed().update();
        });
        // The mask stays up until setActiveFeeds or showError hides it.
        showLoadingMask();

        viewModel.getFeedResult().observe(getViewLifecycleOwner(), result -> result.fold(
                feeds -> {
                    // Reads configuration.tab_group_overrides.<group>.collection_parents from the
                    // result metadata through a chain of opt lookups.
                    JSONObject metadata = result.metadata();
                    metadata = JSONUtils.optJSONObject(metadata, "configuration");
                    metadata = JSONUtils.optJSONObject(metadata, "tab_group_overrides");
                    metadata = JSONUtils.optJSONObject(metadata, viewModel.getGroup());
                    JSONArray collectionParents = JSONUtils.optJSONArray(metadata, "collection_parents");
                    // Copied into an ArrayList, the type configureTimelinePager and the adapter
                    // take.
                    ArrayList<FeedReference> feedList = new ArrayList<>(feeds);
                    setActiveFeeds(collectionParents, feedList);
                    return null;
                },
                failure -> {
                    applyFeedTheme(null);
                    showError(failure);
                    return null;
                }
        ));

        return binding.getRoot();
    }

    /**
     * Frees the loading mask helper and removes the pager callback when the fragment is destroyed;
     * the null check also lets onResume tell whether a view was ever created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy( );
        if(loadingMaskHelper != null) {
            loadingMaskHelper.destroy( );
            loadingMaskHelper = null;
        }
        if (pageChangedListener != null) {
            binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }
    }

    /**
     * Saves the current feed whenever the fragment pauses, so the group reopens on it.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePersistentState();
    }

    /**
     * Only scrolls the tabs once onCreateView has created the helpers.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (loadingMaskHelper != null) {
            ensureSelectedTabsVisible();
        }
    }

    /**
     * Saves to preferences, not to outState; the selection is restored from preferences after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        savePersistentState();
    }

    /**
     * Also called by the timeline tab listener when the selected tab is tapped again; does nothing
     * without an adapter or a fragment for the current page.
     */
    public void scrollToTop() {
        TimelineFragment fragment = adapter != null ? adapter.getFragment(binding.viewpager.getCurrentItem()) : null;
        if (fragment != null) {
            fragment.scrollToTop();
        }
    }

    /**
     * Only takes effect if set before onCreateView runs, which is when the listener is invoked.
     */
    public void setOnCreateViewListener(Runnable onCreateViewListener) {
        this.onCreateViewListener = onCreateViewListener;
    }
}
