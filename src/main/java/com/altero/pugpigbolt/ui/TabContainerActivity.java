/*
 * Shows either the main tabbed screen or a single timeline. onCreate either shows one
 * TimelineGroupFragment for a dynamic feed id or feed, or builds the tab bar from tabsToShow and
 * shows the chosen tab in R.id.tab_content. showTab picks a fragment by tab type and records the
 * tab name, which is saved so the same tab can be reselected after recreation. Fragments call back
 * through the AppearanceUpdater methods and applyTimelineAppearance to colour the toolbar and
 * status bar and to set the title or logo.
 */
package com.altero.pugpigbolt.ui;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.altero.pugpigbolt.ui.fragment.WebTabFragment;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The main screen: one tab per configured tab, with the mini audio player above the tab bar.
 * Started with a dynamic timeline extra it shows only that timeline, with an Up arrow.
 */
public class TabContainerActivity extends BaseActivity implements ActionBarHelper.AppearanceUpdater {
    /**
     * Extra keys read by onCreate; SELECTED_TAB_NAME is also the key for the saved selected tab in
     * the instance state.
     */
    public static final String SELECTED_TAB_NAME = "TCSA_SELECTED_TAB_NAME";
    public static final String SELECTED_FEED_ID = "TCSA_SELECTED_FEED_ID";
    public static final String SELECTED_STORY_ID = "TCSA_SELECTED_STORY_ID";
    public static final String WEB_ENCODED_QUERY = "WEB_ENCODED_QUERY";
    public static final String TAB_GROUP = "TAB_GROUP";
    public static final String FILTER_GROUP = "FILTER_GROUP";
    public static final String TIMELINE_DYNAMIC_ID = "TIMELINE_DYNAMIC_ID";
    public static final String TIMELINE_DYNAMIC = "TIMELINE_DYNAMIC";
    public static final String RETAIN_CONTENT_CAROUSEL_STATE = "RETAIN_CONTENT_CAROUSEL_STATE";

    private Toolbar toolbar;
    private FrameLayout toolbarLogo;
    private TabLayout tabBar;
    /**
     * Filled once in onCreate, and only when no dynamic timeline is shown; tab bar positions are
     * indexes into this list.
     */
    private final List<BoltConfig.CustomTab> tabs = new ArrayList<>();
    private String selectedTabName;
    /**
     * The logo URL from the latest applyDynamicActionBar call, compared when a logo finishes
     * loading.
     */
    private String logoUrl;

    /**
     * The tabs shown in the tab bar: every configured tab that is not hidden.
     */
    protected List<BoltConfig.CustomTab> tabsToShow() {
        List<BoltConfig.CustomTab> result = new ArrayList<>();
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            if (!tab.hidden) {
                result.add(tab);
            }
        }
        return result;
    }

    /**
     * A standalone screen shows one timeline or tab, with Up instead of a tab bar.
     */
    protected boolean isStandalone() {
        return getIntent().hasExtra(TIMELINE_DYNAMIC_ID) || getIntent().hasExtra(TIMELINE_DYNAMIC);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_container);

        toolbar = findViewById(R.id.toolbar);
        toolbarLogo = findViewById(R.id.toolbar_logo);
        tabBar = findViewById(R.id.tab_bar);
        setSupportActionBar(toolbar);
        clearFragments();

        // Up is shown on standalone screens: a dynamic timeline here, or a subclass such as
        // ExternalTabActivity that overrides isStandalone.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isStandalone());
        getSupportActionBar().setTitle("");

        String dynamicId = getIntent().getStringExtra(TIMELINE_DYNAMIC_ID);
        String dynamicFeed = getIntent().getStringExtra(TIMELINE_DYNAMIC);
        boolean retainCarouselState = getIntent().getBooleanExtra(RETAIN_CONTENT_CAROUSEL_STATE, false);
        String tabGroup = getIntent().getStringExtra(TAB_GROUP);
        String filterGroup = getIntent().getStringExtra(FILTER_GROUP);

        // A feed id takes precedence when both dynamic extras are present; neither case builds the
        // tab bar.
        if (dynamicId != null) {
            showFragment(TimelineGroupFragment.createForFeedId(dynamicId, retainCarouselState, tabGroup, filterGroup, this::applyTimelineAppearance));
        } else if (dynamicFeed != null) {
            showFragment(TimelineGroupFragment.createDynamic(dynamicFeed, retainCarouselState, tabGroup, filterGroup, this::applyTimelineAppearance));
        } else {
            tabs.addAll(tabsToShow());
            // After recreation the saved tab name overrides the intent's, so the user's last tab
            // comes back.
            String tabName = savedInstanceState != null ? savedInstanceState.getString(SELECTED_TAB_NAME) : getIntent().getStringExtra(SELECTED_TAB_NAME);
            int selected = 0;
            // The last tab whose name matches is chosen, and with no match the first tab (0) is
            // used. Tabs are added without being selected, so selection happens once, below.
            for (int i = 0; i < tabs.size(); i++) {
                tabBar.addTab(tabBar.newTab().setText(tabs.get(i).name), false);
                if (tabs.get(i).name.equals(tabName)) {
                    selected = i;
                }
            }
            // With a single tab, as ExternalTabActivity gives, the bar is hidden.
            tabBar.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);

            if (!tabs.isEmpty()) {
                // Only the tab named by the intent gets the feed, story, web query and analytics groups.
                boolean fromIntent = savedInstanceState == null && tabs.get(selected).name.equals(tabName);
                showTab(selected, fromIntent ? getIntent().getStringExtra(SELECTED_FEED_ID) : null,
                        fromIntent ? getIntent().getStringExtra(SELECTED_STORY_ID) : null,
                        fromIntent ? getIntent().getStringExtra(WEB_ENCODED_QUERY) : null,
                        fromIntent ? tabGroup : null, fromIntent ? filterGroup : null);
                // The listener is attached only after this call, so this selection does not run
                // showTab a second time.
                tabBar.selectTab(tabBar.getTabAt(selected));
            }
            tabBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // A tab the user taps opens fresh, with no feed, story, query or groups.
                    showTab(tab.getPosition(), null, null, null, null, null);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselecting the current tab scrolls timelines and storefronts to the top;
                    // other tab types ignore it.
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tab_content);
                    if (fragment instanceof TimelineGroupFragment) {
                        ((TimelineGroupFragment) fragment).scrollToTop();
                    } else if (fragment instanceof StorefrontGroupFragment) {
                        ((StorefrontGroupFragment) fragment).scrollToTop();
                    }
                }
            });
        }

        // The mini player fragment is replaced on every creation, including recreation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mini_audio_player, new MiniAudioPlayerFragment())
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null when no tab has been shown, as on a dynamic timeline screen.
        outState.putString(SELECTED_TAB_NAME, selectedTabName);
    }

    private void showTab(int position, String feedId, String storyId, String encodedQuery, String tabGroup, String filterGroup) {
        // position must be a valid index into tabs; it comes from the tab bar, which was built in
        // the same order.
        BoltConfig.CustomTab tab = tabs.get(position);
        selectedTabName = tab.name;
        // The analytics tab group falls back to the tab's name when the intent gave none.
        String analyticsTabGroup = tabGroup != null ? tabGroup : tab.name;

        switch (tab.type) {
            case timeline:
                showFragment(TimelineGroupFragment.create(tab.name, feedId, storyId, false, analyticsTabGroup, filterGroup, this::applyTimelineAppearance));
                break;
            case storefront:
                // A storefront with no parameters gets an empty object rather than null.
                JSONObject parameters = tab.parameters != null ? tab.parameters : new JSONObject();
                showFragment(StorefrontGroupFragment.create(tab.name, feedId, parameters, this::applyTimelineAppearance));
                break;
            case settings:
                showFragment(SettingsFragment.create(tab.name, () -> applySettingsAppearance(tab.name)));
                break;
            case webview:
                // The tab's page is the "url" of its parameters (a path is on the live site), with
                // the link's query in place of its own.
                Uri page = Uri.parse(App.getURLWriter().sourceURL(tab.parameters != null ? tab.parameters.optString("url") : ""));
                if (encodedQuery != null) {
                    // For example, a page at /news?a=1 with encodedQuery b=2 becomes /news?b=2.
                    page = page.buildUpon().encodedQuery(encodedQuery).build();
                }
                // Web tabs get the timeline colours directly, because the web fragment is given no
                // appearance callback.
                applyTimelineAppearance();
                showFragment(WebTabFragment.create(tab.name, page.toString()));
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // Each call replaces the previous tab content, so R.id.tab_content holds only one tab's
        // fragment at a time.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tab_content, fragment)
                .commit();
    }

    /**
     * The starting look of timelines and storefronts, until their feed or filter theme applies.
     */
    private void applyTimelineAppearance() {
        BoltTheme theme = App.getTheme();
        // The first two parameters are ignored by updateToolbarAppearance, so nulls are passed.
        updateToolbarAppearance(null, null, theme.getTimeline_toolbar_tintColour(), theme.getTimelinepicker_backgroundColour());
        // An empty title with no logo clears any logo left from an earlier tab.
        applyDynamicActionBar("", null);
    }

    private void applySettingsAppearance(String title) {
        BoltTheme theme = App.getTheme();
        updateToolbarAppearance(null, null, theme.getSettings_toolbar_tintColour(), theme.getSettings_toolbar_backgroundColour());
        applyDynamicActionBar(title, null);
        // Only the settings appearance sets a toolbar elevation in this class.
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
    }

    /**
     * Called with the tint and background colours of the toolbar as the last two arguments.
     */
    @Override
    public void updateToolbarAppearance(String unused, Typeface unusedTypeface, int tintColour, int backgroundColour) {
        toolbar.setBackgroundColor(backgroundColour);
        toolbar.setTitleTextColor(tintColour);
        // Retints only a navigation icon that already exists, such as the Up arrow, so it matches
        // the title colour.
        if (toolbar.getNavigationIcon() != null) {
            toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(toolbar.getNavigationIcon(), tintColour));
        }
        // The status bar takes the same colour as the toolbar background.
        ThemeUtils.themeStatusBar(getWindow(), backgroundColour);
    }

    /**
     * Called with a title and an optional logo image URL; a logo, once loaded, replaces the title.
     */
    @Override
    public void applyDynamicActionBar(String title, String logoImageUrl) {
        // Recorded first, so a logo still loading from an earlier call can be recognised as out of
        // date.
        logoUrl = logoImageUrl;
        getSupportActionBar().setTitle(title);
        // A null or empty URL removes the logo and leaves the title showing.
        if (TextUtils.isEmpty(logoImageUrl)) {
            toolbarLogo.removeAllViews();
            toolbarLogo.setVisibility(View.GONE);
            return;
        }
        BoltBundle.activeBundle.getBitmapDrawable(logoImageUrl, drawable -> {
            // Applied only when no later call has changed logoUrl, the drawable loaded, and the
            // activity still exists. For example, switching from a tab with a logo to a settings
            // tab sets logoUrl to null, so the first logo is dropped when it arrives.
            if (logoImageUrl.equals(logoUrl) && drawable != null && !isDestroyed()) {
                getSupportActionBar().setTitle("");
                ActionBarHelper.setLogoForActionBarView(this, toolbarLogo, drawable);
                toolbarLogo.setVisibility(View.VISIBLE);
            }
        });
    }
}
