/*
 * Shows one timeline group's storefront as a pager of filter-group pages with a matching tab bar.
 * onCreateView takes the timeline group and JSON params from saved state or arguments, then
 * observes the catalog feed. On each successful update it keeps the filter groups that match at
 * least one authorised feed, rebuilds the pager and tabs, and reselects the filter last stored in
 * shared preferences. Tab taps move the pager and send an analytics event, while swipes select the
 * tab silently. Both paths apply the filter group's colours to the tab bar and the host toolbar.
 * The selected filter is saved on pause and on save-instance-state, under a key built from the
 * timeline group.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.ui.adapter.StorefrontPagerAdapter;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Built through create(); the public methods below use binding and the adapter, so they only work
 * once onCreateView has run.
 */
public class StorefrontGroupFragment extends Fragment {

    /**
     * Keys shared by the arguments bundle and the saved-state bundle; onCreateView prefers saved
     * state over arguments for TIMELINE_GROUP and PARAMS.
     */
    private static final String TIMELINE_GROUP = "TIMELINE_GROUP";
    private static final String FILTER = "FILTER";
    private static final String PARAMS = "PARAMS";

    /**
     * Prefix of the shared-preference key; the full key adds "_" and the timeline group, giving
     * one stored filter per timeline group.
     */
    private static final String STATE_SELECTED_FILTER = "SELECTED_FILTER";

    private FragmentStorefrontgroupBinding binding;

    private LoadingMaskHelper loadingMaskHelper;
    private LoadingErrorViewHelper errorViewHelper;
    /**
     * Kept so the old callback can be unregistered before each rebuild and in onDestroy; otherwise
     * callbacks would pile up on the pager.
     */
    private ViewPager2.OnPageChangeCallback pageChangedListener;

    private String timelineGroup;
    private JSONObject params;

    private String key;
    /**
     * Name of the feed attribute that the filter group value is put under in filterForGroup; null
     * leaves the group out of the filter.
     */
    private String filterGroupKey;
    private ArrayList<String> filterGroups;

    private BoltTheme.Storefront theme;
    /**
     * Rebuilt on each feed update from filterGroups, in their order. Index i is both pager page i
     * and tab i, which onPageSelected and updateTab rely on.
     */
    private final ArrayList<String> visibleFilterGroups = new ArrayList<>();

    private Runnable onCreateViewListener;

    private final TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The pager position is read before selectTab moves the pager, so filterGroup names
            // the page that was showing when the tab was tapped.
            int pagerCurrentItem = binding.viewpager.getCurrentItem();
            String filterGroup = (pagerCurrentItem != -1 && pagerCurrentItem < visibleFilterGroups.size() ? visibleFilterGroups.get(pagerCurrentItem) : null);

            selectTab(tab);

            TextView tabCustomView = (TextView) tab.getCustomView();
            String filterTitle = (tabCustomView != null ? (String) tabCustomView.getText() : null);
            App.getAnalytics().trackStorefrontFilterTapped(filterTitle, timelineGroup, filterGroup);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            updateTab(tab, false);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            scrollToTop();
        }
    };

    /**
     * Start values for the tab bar colour animation in applyStorefrontTheme; 0 is fully
     * transparent, so the first animation fades in from nothing.
     */
    private int previousTabTintColour = 0;
    private int previousTabBackground = 0;

    // region :: Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_storefrontgroup, container, false);
        // Runs right after the binding exists, before any state or feed observation is set up.
        if (onCreateViewListener != null) {
            onCreateViewListener.run();
        }

        // Saved state wins over arguments; with neither present the group is "", which still forms
        // the preference key "SELECTED_FILTER_".
        timelineGroup = (savedInstanceState != null ? savedInstanceState.getString(TIMELINE_GROUP) : (getArguments() != null ? getArguments().getString(TIMELINE_GROUP) : ""));

        // store the supplied filter as preference
        String activeFilter = (getArguments() != null ? getArguments().getString(FILTER) : null);
        // Writing the requested filter to preferences is how it gets selected:
        // restorePersistentState reads it back after the tabs are built.
        if (activeFilter != null) {
            setActiveFilterForGroup(timelineGroup, activeFilter);
        }

        // parse parameters
        String serializedParams = (savedInstanceState != null ? savedInstanceState.getString(PARAMS) : (getArguments() != null ? getArguments().getString(PARAMS) : null));
        params = JSONUtils.parse(serializedParams);
        key = params.optString("key");
        filterGroupKey = JSONUtils.string(params, "group_by", null);
        filterGroups = JSONUtils.getStringArrayList(params.optJSONArray("groups"));

        // A null theme means no background colour, a transparent loading mask, and no-ops from
        // applyStorefrontTheme and updateTab.
        theme = App.getTheme().storefront.get(key);
        if (theme != null) {
            binding.container.setBackgroundColor(theme.background_colour);
        }

        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, (theme != null ? theme.background_colour : Color.TRANSPARENT));
        errorViewHelper = new LoadingErrorViewHelper(binding.storefrontgroupError);

        // configure error UI
        errorViewHelper.title.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title));
        errorViewHelper.title.setTextColor(App.getTheme().getTimeline_error_intro_text_colour());
        errorViewHelper.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());
        errorViewHelper.retryButton.setText(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));
        errorViewHelper.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
        errorViewHelper.retryButton.setBackgroundTintList(ColorStateList.valueOf(App.getTheme().getTimeline_error_retry_button_background_colour()));
        errorViewHelper.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry only requests a new feed state; the observer below hides the mask and
                // shows either the pages or the error again.
                showLoadingMask();
                App.getCatalogFeed().update();
            }
        });

        // Tied to the view lifecycle, so the observer goes away with the view and fires again for
        // every new feed state.
        App.getCatalogFeed()
                .getState()
                .observe(getViewLifecycleOwner(), new Observer<FeedResult>() {
                    @Override
                    public void onChanged(FeedResult results) {
                        results
                                .filteredByAuthorisedFeeds()
                                .fold(new Function1<List<FeedReference>, Object>() {
                                          @Override
                                          public Object invoke(List<FeedReference> feeds) {
                                              // Cleared first because this runs on every feed
                                              // update. For example, groups ["news","sport"] where
                                              // only news matches any feed give ["news"]: one
                                              // page, no swiping, tab bar hidden.
                                              visibleFilterGroups.clear();
                                              for (String filterGroup : filterGroups) {
                                                  // Same filter the page fragment gets in
                                                  // fragmentForGroup, so a tab is only shown when its
                                                  // page would have at least one feed.
                                                  Map<String, String> filter = filterForGroup(filterGroup);
                                                  for (FeedReference feed : feeds) {
                                                      if (feed.matchesFilter(filter)) {
                                                          visibleFilterGroups.add(filterGroup);
                                                          break;
                                                      }
                                                  }
                                              }
                                              // With no group matching, a single "ALL" entry keeps
                                              // the pager and tab bar from being empty.
                                              if (visibleFilterGroups.isEmpty()) {
                                                  visibleFilterGroups.add("ALL");
                                              }
                                              configureStorefrontGroup();
                                              return null;
                                          }
                                      },
                                        new Function1<FeedFailure, Object>() {
                                            @Override
                                            public Object invoke(FeedFailure failure) {
                                                // Null resets the toolbar to the storefront's own
                                                // colours and logo, since no filter page is on show.
                                                applyStorefrontTheme(null);
                                                showError(failure);
                                                return null;
                                            }
                                        });
                    }
                });

        return binding.getRoot();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null until configureStorefrontPager has run once, which only happens after a successful
        // feed state.
        if (pageChangedListener != null) {
            binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        savePersistentState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tab strip is scrolled back to the selected tab after layout; posting delays the call
        // until the tab bar has been laid out again.
        int currentPosition = binding.tabbar.getSelectedTabPosition();
        if (currentPosition != TabLayout.Tab.INVALID_POSITION) {
            TabLayout.Tab tab = binding.tabbar.getTabAt(currentPosition);
            if (tab != null) {
                binding.tabbar.post(new Runnable() {
                    @Override
                    public void run() {
                        binding.tabbar.setScrollPosition(tab.getPosition(), 0, true);
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads these from the saved state when the fragment is recreated
        outState.putString(TIMELINE_GROUP, timelineGroup);
        if (params != null) {
            outState.putString(PARAMS, params.toString());
        }
        savePersistentState();
    }
    // endregion

    // region :: Pager & TabBar
    private void configureStorefrontGroup() {
        // Also clears any earlier error or loading state, because a success can follow a failure
        // or a retry.
        binding.storefrontgroupError.setVisibility(View.GONE);
        loadingMaskHelper.hide();
        errorViewHelper.hide();

        // pager
        configureStorefrontPager();

        // tab bar
        configureTabBar();

        // current tab
        restorePersistentState();
    }

    private void configureStorefrontPager() {
        StorefrontPagerAdapter adapter = new StorefrontPagerAdapter(getChildFragmentManager(), getLifecycle(), this, visibleFilterGroups);

        // Keeps one page on each side of the current page alive off screen.
        binding.viewpager.setOffscreenPageLimit(1);
        binding.viewpager.setAdapter(adapter);
        // A single page gets no swiping; the pager swipes again once there are more.
        binding.viewpager.setUserInputEnabled(visibleFilterGroups.size() != 1);

        // Each feed update builds a new adapter and callback; unregistering the old callback stops
        // stale callbacks from indexing a changed list.
        if (pageChangedListener != null) {
            binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }

        pageChangedListener = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Safe to index because the adapter was built from this same list.
                String filterGroup = visibleFilterGroups.get(position);

                applyStorefrontTheme(filterGroup);

                // page changes made by swiping select the matching tab without the
                //  analytics event sent by onTabSelectedListener
                if (binding.tabbar.getSelectedTabPosition() != position) {
                    selectTabWithoutAnalyticsEvent(binding.tabbar.getTabAt(position));
                }
            }
        };
        binding.viewpager.registerOnPageChangeCallback(pageChangedListener);
    }

    /**
     * Callers pass null to get the storefront defaults; these also apply when a filter group has
     * no override entry.
     */
    private void applyStorefrontTheme(String filterGroup) {
        if (theme == null) {
            return;
        }

        // by default use the storefront's own toolbar theme
        int tint_colour = theme.toolbar_tint_colour;
        int background_colour = theme.toolbar_background_colour;
        String logoImage = theme.toolbar_logo_image;

        // check for overrides and animate changes
        BoltTheme.Storefront.FilterGroup filterTheme = theme.filtergroups.get(filterGroup);
        // Without an override the tab bar keeps its last colours and the animation start values
        // stay as they were.
        if (filterTheme != null) {
            AnimatorSet animatorSet = new AnimatorSet();
            // Animates from the colours last applied, not the ones shown on screen, so each change
            // starts where the previous override ended.
            animatorSet.play(ObjectAnimator.ofArgb(binding.tabbar, "selectedTabIndicatorColor", previousTabTintColour, filterTheme.tint_colour))
                    .with(ObjectAnimator.ofArgb(binding.tabbar, "backgroundColor", previousTabBackground, filterTheme.background_colour));
            animatorSet.start();

            previousTabTintColour = filterTheme.tint_colour;
            previousTabBackground = filterTheme.background_colour;

            tint_colour = filterTheme.toolbar_tint_colour;
            background_colour = filterTheme.toolbar_background_colour;
            logoImage = filterTheme.toolbar_logo_image;
        }

        // apply toolbar and logo theme
        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof ActionBarHelper.AppearanceUpdater) {
            ActionBarHelper.AppearanceUpdater appearanceUpdater = (ActionBarHelper.AppearanceUpdater) hostActivity;
            appearanceUpdater.updateToolbarAppearance(null, null, tint_colour, background_colour);

            // trigger new image loading / update for logo
            logoImage = !TextUtils.isEmpty(logoImage) ? BitmapUtils.sourceImageFromSourceSet(logoImage).url : null;
            appearanceUpdater.applyDynamicActionBar("", logoImage);
        }
    }

    private void configureTabBar() {
        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();
        // The cast relies on configureStorefrontPager having just set a StorefrontPagerAdapter.
        int numberOfTabs = adapter.getItemCount();

        // Tabs are rebuilt on every feed update, so the old ones are removed first. The listener
        // is off meanwhile, so the first tab added is not reported as tapped.
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);
        binding.tabbar.removeAllTabs();
        for (int i = 0; i < numberOfTabs; ++i) {
            TabLayout.Tab tab = binding.tabbar.newTab();

            TextView titleView = new TextView(App.getContext());
            titleView.setText(adapter.getPageTitle(i));
            titleView.setMaxLines(1);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.CENTER_VERTICAL);

            tab.setCustomView(titleView);
            binding.tabbar.addTab(tab);

            // apply theme to individual tabs
            updateTab(tab, false);
        }

        // apply tab layout
        if (numberOfTabs > 1) {
            applyStorefrontTheme(visibleFilterGroups.get(0));

            binding.tabbar.setVisibility(View.VISIBLE);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(0);
        }
        else {
            applyStorefrontTheme(null);

            binding.tabbar.setVisibility(View.GONE);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        }

        binding.tabbar.setSelectedTabIndicatorHeight(App.getTheme().getTimelinepicker_selected_lineheight());

        // Removing before adding ensures the listener is registered exactly once.
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);
        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    /**
     * Does what a tab tap needs: applies selected styling and jumps the pager to the tab's page
     * with no smooth scroll.
     */
    private void selectTab(TabLayout.Tab tab) {
        updateTab(tab, true);

        binding.viewpager.setCurrentItem(tab.getPosition(), false);
    }

    /**
     * With the listener detached, tab.select() fires neither onTabSelected nor onTabUnselected.
     * The old tab is restyled here instead, and selectTab does the rest of the listener's work
     * without the analytics event.
     */
    private void selectTabWithoutAnalyticsEvent(TabLayout.Tab tab) {
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);
        int currentPosition = binding.tabbar.getSelectedTabPosition();
        if (currentPosition != TabLayout.Tab.INVALID_POSITION) {
            updateTab(binding.tabbar.getTabAt(currentPosition), false);
        }
        tab.select();
        selectTab(tab);
        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    private void updateTab(TabLayout.Tab tab, boolean selected) {
        // Skips tabs not yet in the bar and storefronts or groups with no theme, leaving the
        // default tab look.
        if (theme == null || tab.getPosition() == TabLayout.Tab.INVALID_POSITION) {
            return;
        }

        // get theme
        String filterGroup = visibleFilterGroups.get(tab.getPosition());
        BoltTheme.Storefront.FilterGroup filterTheme = theme.filtergroups.get(filterGroup);
        if (filterTheme == null) {
            return;
        }

        // apply theme to icon if it exists
        Drawable icon = tab.getIcon();
        if (icon != null) {
            icon.clearColorFilter();
            // Clearing first means a selected colour never stacks on an earlier filter.
            icon.setColorFilter(selected ? filterTheme.selected_font_colour : filterTheme.font_colour, PorterDuff.Mode.SRC_ATOP);
        }

        // apply theme to text label
        TextView textView = (tab.getCustomView() != null ? (TextView) tab.getCustomView() : null);
        if (textView != null) {
            textView.setTypeface(selected ? theme.getFilterpicker_selected_font() : theme.getFilterpicker_font());
            textView.setTextColor(selected ? filterTheme.selected_font_colour : filterTheme.font_colour);
        }
    }
    // endregion

    // region :: Utils
    private Map<String, String> filterForGroup(String filterGroup) {
        Map<String, String> filter = new HashMap<>();

        if (timelineGroup != null) {
            filter.put("timeline_groups", timelineGroup);
        }

        if (filterGroupKey != null) {
            filter.put(filterGroupKey, filterGroup);
        }

        return filter;
    }

    private void restorePersistentState() {
        String savedFilter = App.getSharedPreferences().getString(STATE_SELECTED_FILTER + "_" + timelineGroup, null);
        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();
        // getTabAt returns null for an index outside the tab range, so a missing saved filter
        // leaves the selection as TabLayout set it.
        int selectedIndex = adapter.indexOfFilterGroup(savedFilter);
        TabLayout.Tab tab = binding.tabbar.getTabAt(selectedIndex);
        if (tab != null) {
            selectTabWithoutAnalyticsEvent(tab);

            // The scroll waits for layout, as in onResume, so the strip shows the restored tab.
            binding.tabbar.post(new Runnable() {
                @Override
                public void run() {
                    binding.tabbar.setScrollPosition(tab.getPosition(), 0.0f, true);
                }
            });
        }
    }

    private void savePersistentState() {
        // With no selected tab, "" is stored, replacing any earlier choice for this timeline
        // group.
        int selectedIndex = binding.tabbar.getSelectedTabPosition();
        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();
        String filterGroup = (selectedIndex != TabLayout.Tab.INVALID_POSITION ? adapter.getFilterGroup(selectedIndex) : "");
        setActiveFilterForGroup(timelineGroup, filterGroup);
    }

    /**
     * Static so a filter can be preset for a timeline group before any fragment exists. Timeline
     * group "tg" gives the key "SELECTED_FILTER_tg"; apply() writes the value in the background.
     */
    public static void setActiveFilterForGroup(String timelineGroup, String filterGroup) {
        App.getSharedPreferences()
                .edit()
                .putString(STATE_SELECTED_FILTER + "_" + timelineGroup, filterGroup)
                .apply();
    }

    /**
     * Example: key "main" and group "news" look up the localisation key
     * "storefront_main_filter_news".
     */
    public String titleForGroup(String filterGroup) {
        String localizationKey = "storefront_" + key + "_filter_" + filterGroup;
        return StringUtils.getNamedLocalisableString(localizationKey);
    }
    // endregion

    // region :: Error UI
    private void showError(FeedFailure error) {
        errorViewHelper.message.setText(error.getMessage());
        // The retry button is hidden when the failure is NO_AUTHORISED_FEEDS; INVISIBLE keeps its
        // space in the layout.
        errorViewHelper.retryButton.setVisibility((error.getType() == FeedFailure.Type.NO_AUTHORISED_FEEDS ? View.INVISIBLE : View.VISIBLE));
        errorViewHelper.fadeIn();
        loadingMaskHelper.hide();
    }

    private void showLoadingMask() {
        loadingMaskHelper.show();
        errorViewHelper.hide();
    }
    // endregion

    // region :: Public API
    public void setOnCreateViewListener(Runnable onCreateViewListener) {
        this.onCreateViewListener = onCreateViewListener;
    }

    /**
     * Out-of-range page numbers are ignored. A valid change scrolls smoothly, and onPageSelected
     * then selects the tab with no analytics event.
     */
    public void goToPage(int pageNumber) {
        RecyclerView.Adapter adapter = binding.viewpager.getAdapter();
        if (adapter != null && adapter.getItemCount() > pageNumber && pageNumber >= 0) {
            binding.viewpager.setCurrentItem(pageNumber);
        }
    }

    /**
     * Reselecting the current tab lands here; it does nothing when the adapter has no fragment for
     * the current page.
     */
    public void scrollToTop() {
        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();
        StorefrontFragment storefrontFragment = (adapter != null ? adapter.getFragment(binding.viewpager.getCurrentItem()) : null);
        if (storefrontFragment != null) {
            storefrontFragment.scrollToTop();
        }
    }

    public boolean isScrolledToTop() {
        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();
        StorefrontFragment storefrontFragment = (adapter != null ? adapter.getFragment(binding.viewpager.getCurrentItem()) : null);
        // Returns false when the current page has no fragment, as well as when it is scrolled
        // down.
        return (storefrontFragment != null && storefrontFragment.getScrollYPosition() == 0);
    }

    public StorefrontFragment fragmentForGroup(String filterGroup) {
        // Each page gets the same params as the group, plus the filter that decided its visibility
        // in the feed observer.
        return StorefrontFragment.create(timelineGroup, filterGroup, filterForGroup(filterGroup), params);
    }

    /**
     * params must be non-null because it is serialised here. The listener lives only on this
     * instance, not in the arguments, so a fragment recreated by the system has none.
     */
    public static StorefrontGroupFragment create(String timelineGroup, String filterGroup, JSONObject params, Runnable onCreateViewListener) {
        StorefrontGroupFragment fragment = new StorefrontGroupFragment();
        Bundle args = new Bundle();
        args.putString(TIMELINE_GROUP, timelineGroup);
        args.putString(FILTER, filterGroup);
        args.putString(PARAMS, params.toString());
        fragment.setArguments(args);
        fragment.setOnCreateViewListener(onCreateViewListener);
        return fragment;
    }
    // endregion
}
