/*
 * Robolectric tests of the storefront tab. The app is started from its launcher intent and the
 * second tab is selected. The test then waits until the group's ViewPager2 has an adapter and a
 * fragment exists for its current page. Each page's WebView carries an object registered as
 * "pugpigBridgeService", and the tests call its stories() and timelineInfo() directly to see which
 * editions a page lists and how it is filtered. The second test edits the "editions" tab's
 * parameters in the shared config before the app starts, to get filter groups.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.adapter.StorefrontPagerAdapter;
import com.altero.pugpigbolt.util.JSONUtils;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorefrontTest {
    /** Starts the app from the launcher and picks its "editions" storefront tab. */
    private static StorefrontGroupFragment openEditions() {
        TestSupport.bindAudioService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // Follows the activity the launcher started, which must be the tab container.
        TabContainerActivity tabs = TestSupport.followStartedActivity(launcher, TabContainerActivity.class);
        ((TabLayout) tabs.findViewById(R.id.tab_bar)).getTabAt(1).select();
        // Drains the looper so the selected tab's fragment is in R.id.tab_content before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        StorefrontGroupFragment group = (StorefrontGroupFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        ViewPager2 pager = group.requireView().findViewById(R.id.viewpager);
        // Polls because the pager's adapter and its page fragments are created after the tab
        // shows; getFragment gives null until the pager has made that page.
        TestSupport.waitFor("the filter pages", () -> pager.getAdapter() != null && adapter(group).getFragment(pager.getCurrentItem()) != null);
        return group;
    }

    private static StorefrontPagerAdapter adapter(StorefrontGroupFragment group) {
        return (StorefrontPagerAdapter) ((ViewPager2) group.requireView().findViewById(R.id.viewpager)).getAdapter();
    }

    private static TimelineFragment.TimelineBridge bridge(StorefrontFragment page) {
        // The object the page's script receives as "pugpigBridgeService", read back from the
        // WebView shadow.
        return (TimelineFragment.TimelineBridge) shadowOf(page.webView).getJavascriptInterface("pugpigBridgeService");
    }

    /**
     * Joins the "id" of each story in the bridge's stories() answer with single spaces, for
     * example "weekly-2026-12-14 print-2026-12". An empty result means the page has no stories
     * yet.
     */
    private static String ids(StorefrontFragment page) {
        JSONArray stories = JSONUtils.parse(bridge(page).stories()).optJSONArray("stories");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < stories.length(); i++) {
            result.append(stories.optJSONObject(i).optString("id")).append(' ');
        }
        return result.toString().trim();
    }

    @Test
    public void storefrontTabShowsItsEditionsPageInTheStorefrontTheme() throws Exception {
        StorefrontGroupFragment group = openEditions();
        // With no filter groups configured there is one page, the filter tab bar is GONE, and the
        // container takes the #F2F2F2 storefront background.
        assertEquals(1, adapter(group).getItemCount());
        assertEquals(View.GONE, group.requireView().findViewById(R.id.tabbar).getVisibility());
        assertEquals(Color.parseColor("#F2F2F2"), ((ColorDrawable) group.requireView().findViewById(R.id.container).getBackground()).getColor());

        StorefrontFragment page = adapter(group).getFragment(0);
        // The page loads the storefront HTML URL after noxyURL has rewritten it.
        assertEquals(App.getURLWriter().noxyURL(App.getBoltStorefrontHtmlUrl()), page.webView.getUrl());
        TestSupport.waitFor("the editions", () -> ids(page).length() > 0);
        assertEquals("weekly-2026-12-14 print-2026-12", ids(page));
        // The page lists two editions in order, and its timeline filter names the "editions"
        // group.
        assertEquals("editions", new JSONObject(bridge(page).timelineInfo()).getJSONObject("filter").getString("timeline_groups"));
    }

    @Test
    public void filterGroupsArePagesWithTabsAndTheChosenFilterIsRemembered() {
        // The config is changed before the app starts so the tab is built with group_by "id" and
        // three groups.
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            if (tab.name.equals("editions")) {
                JSONUtils.put(tab.parameters, "group_by", "id");
                JSONUtils.put(tab.parameters, "groups", new JSONArray().put("print-2026-12").put("none").put("weekly-2026-12-14"));
            }
        }
        StorefrontGroupFragment group = openEditions();
        TabLayout filters = group.requireView().findViewById(R.id.tabbar);
        assertEquals(View.VISIBLE, filters.getVisibility());
        // The three configured groups give only two filter tabs, with weekly-2026-12-14 at
        // position 1.
        assertEquals(2, filters.getTabCount());
        assertEquals("weekly-2026-12-14", adapter(group).getFilterGroup(1));
        filters.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = group.requireView().findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // Selecting tab 1 moves the pager to page 1, which must come to list only the weekly
        // edition.
        TestSupport.waitFor("the filtered editions", () -> adapter(group).getFragment(1) != null && ids(adapter(group).getFragment(1)).equals("weekly-2026-12-14"));

        // onPause is called directly before reopening the tab, and the new group must start on
        // page 1 with tab 1 selected, showing the chosen filter was kept.
        group.onPause();
        StorefrontGroupFragment again = openEditions();
        assertEquals(1, ((ViewPager2) again.requireView().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(1, ((TabLayout) again.requireView().findViewById(R.id.tabbar)).getSelectedTabPosition());
    }
}
