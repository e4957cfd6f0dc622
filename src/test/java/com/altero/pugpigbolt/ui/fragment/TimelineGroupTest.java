/*
 * Robolectric tests that launch the app through the launcher intent into its first tab and check
 * the "news" timeline group. They cover its feed and section tab bars, the timeline web view with
 * its stories and advert, refiltering when the user signs in or out, section choice with its theme
 * and remembered position, pull-to-refresh prefetching, the viewed-feed flag, and the load
 * watchdog with Retry. startGroup is the shared entry point. page and tags read the pager adapter
 * and tab bars, so they are only reliable after startGroup's waits have passed.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimelineGroupTest {
    /** Starts the app from the launcher to its first tab, the "news" timeline group, with its current page's stories in. */
    static TimelineGroupFragment startGroup(String rememberedFeed) {
        // A non-null feed is stored as the group's active feed before launch, so the group opens
        // on it. Null stores nothing, so the group opens on whatever an earlier step left behind;
        // the remembered-choice test relies on this.
        if (rememberedFeed != null) {
            TimelineGroupFragment.setActiveFeedForGroup("news", rememberedFeed);
        }
        TestSupport.bindAudioService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        TabContainerActivity tabs = TestSupport.followStartedActivity(launcher, TabContainerActivity.class);
        // The first tab's fragment sits in R.id.tab_content, and the cast assumes that tab is a
        // timeline group.
        TimelineGroupFragment group = (TimelineGroupFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        ViewPager2 pager = group.requireView().findViewById(R.id.viewpager);
        // The waits run in order. The adapter exists only once the group's feeds have arrived, and
        // only then can the current page's fragment be looked up. The second wait also needs at
        // least one story, so later counts are not racing the load.
        TestSupport.waitFor("the group's feeds", () -> pager.getAdapter() != null);
        TestSupport.waitFor("the page's stories", () -> page(group, pager.getCurrentItem()) != null && page(group, pager.getCurrentItem()).getStories().length() > 0);
        return group;
    }

    /**
     * Returns the fragment the TimelinePagerAdapter holds for a pager position. It can be null
     * before that page has been created, which is why startGroup checks for null first.
     */
    static FeedTimelineFragment page(TimelineGroupFragment group, int position) {
        ViewPager2 pager = group.requireView().findViewById(R.id.viewpager);
        return ((com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter) pager.getAdapter()).getFragment(position);
    }

    /**
     * Renders a tab bar as its tags joined by spaces, with "*" after the selected tab. For
     * example, tags latest (selected) and world give "latest* world "; trim drops the trailing
     * space.
     */
    private static String tags(TabLayout tabs) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            result.append(tabs.getTabAt(i).getTag()).append(tabs.getTabAt(i).isSelected() ? "* " : " ");
        }
        return result.toString().trim();
    }

    @Test
    public void groupShowsItsFeedsAndSectionsWithTheTimelinePageStoriesAndAd() throws Exception {
        TimelineGroupFragment group = startGroup("latest");
        View root = group.requireView();
        TabLayout feeds = root.findViewById(R.id.tabbar);
        TabLayout sections = root.findViewById(R.id.section_tabbar);
        assertEquals("latest* world", tags(feeds));
        assertEquals("news* sport", tags(sections));
        // Tabs other than the selected ones start in their unselected colours.
        assertNotEquals(colour(feeds, 0), colour(feeds, 1));
        assertEquals(Color.parseColor("#1A1A1A"), colour(sections, 1));

        FeedTimelineFragment latest = page(group, 0);
        // The first page loads the timeline HTML through the app's URL writer. Fetching that same
        // URL must return a page that mentions the bridge name, which shows the local server
        // really serves it.
        assertEquals(App.getURLWriter().noxyURL(App.getBoltTimelineHtmlUrl()), latest.webView.getUrl());
        try (InputStream in = new URL(latest.webView.getUrl()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("pugpigBridgeService"));
        }
        // The latest feed is expected to have four stories and exactly one view in its advert
        // container.
        assertEquals(4, latest.getStories().length());
        ViewGroup ad = latest.requireView().findViewById(R.id.timeline_advert_container);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());

        // A feed without an id has a page too.
        TimelinePagerAdapter untitled = new TimelinePagerAdapter(group, new ArrayList<>(FeedReference.feedsFromJSON(
                new URL("https://localhost:8443/"), new JSONObject("{\"feeds\":[{\"title\":\"Untitled\"}]}"))), null, false, "", "");
        // The id given for position 0 must be recognised by containsItem even though the feed has
        // no id of its own.
        assertTrue(untitled.containsItem(untitled.getItemId(0)));
    }

    /**
     * Assumes each tab's custom view is a TextView and reads its current text colour.
     */
    private static int colour(TabLayout tabs, int position) {
        return ((TextView) tabs.getTabAt(position).getCustomView()).getCurrentTextColor();
    }

    @Test
    public void signingInAndOutRefiltersTheOpenGroupAtOnce() {
        TimelineGroupFragment group = startGroup("latest");
        ViewPager2 pager = group.requireView().findViewById(R.id.viewpager);
        // Signed out, the group has three feeds. Signing in adds a members' feed and signing out
        // removes it again, and both changes reach the pager that is already open.
        assertEquals(3, pager.getAdapter().getItemCount());
        App.getAuth().signIn(group.requireActivity(), false);
        TestSupport.waitFor("the members' feed", () -> pager.getAdapter().getItemCount() == 4);
        App.getAuth().signOut();
        TestSupport.waitFor("no members' feed", () -> pager.getAdapter().getItemCount() == 3);
    }

    @Test
    public void sectionTabSelectsItsFeedWithTheFeedThemeAndTheChoiceIsRemembered() {
        TimelineGroupFragment group = startGroup("latest");
        View root = group.requireView();
        TabLayout sections = root.findViewById(R.id.section_tabbar);
        sections.getTabAt(1).select();
        // Idling the main looper runs the work the tab selection posted, so the assertions below
        // see its result.
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing the sport section narrows the feed tab bar to that section's feeds. The pager
        // still holds all three feeds, with sport at position 2.
        assertEquals("sport*", tags(root.findViewById(R.id.tabbar)));
        assertEquals(2, ((ViewPager2) root.findViewById(R.id.viewpager)).getCurrentItem());
        // The sport feed's theme colour is applied to both the activity toolbar and the feed tab
        // bar.
        int green = Color.parseColor("#1E7F3C");
        assertEquals(green, ((ColorDrawable) ((Toolbar) group.requireActivity().findViewById(R.id.toolbar)).getBackground()).getColor());
        assertEquals(green, ((ColorDrawable) root.findViewById(R.id.tabbar).getBackground()).getColor());
        // After a forced catalogue refresh the section bar still has sport selected, so rebuilding
        // the tabs keeps the choice.
        App.getCatalogFeed().forceRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("news sport*", tags(sections));

        // onPause is called by hand so the choice is saved before the second launch.
        // startGroup(null) sets no feed, so position 2 and the sport tab can only come from what
        // was saved.
        group.onPause();
        TimelineGroupFragment again = startGroup(null);
        assertEquals(2, ((ViewPager2) again.requireView().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("news sport*", tags(again.requireView().findViewById(R.id.section_tabbar)));
    }

    /**
     * Lists WorkManager's work under the unique name "BoltDownload-" plus the feed id. get()
     * blocks on the future, and checked exceptions are rethrown unchecked so the method can be
     * used inside lambdas.
     */
    private static java.util.List<androidx.work.WorkInfo> prefetches(String feedId) {
        try {
            return WorkManager.getInstance(App.getContext()).getWorkInfosForUniqueWork("BoltDownload-" + feedId).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void pullToRefreshRefetchesAndPrefetchesAndScrollingHalfAScreenMarksTheFeedViewed() throws Exception {
        FeedTimelineFragment latest = page(startGroup("latest"), 0);
        SwipeRefreshLayout swipe = latest.requireView().findViewById(R.id.swipe_refresh);
        // setRefreshing(true) does not notify the listener, so the test reads SwipeRefreshLayout's
        // private mListener through reflection and calls onRefresh itself, as a pull gesture
        // would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // No download work exists before the refresh. The spinner must show, then clear, and only
        // then is download work for the feed enqueued.
        assertTrue(prefetches("latest").isEmpty());
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
        TestSupport.waitFor("the refresh", () -> !swipe.isRefreshing());
        TestSupport.waitFor("the prefetch", () -> !prefetches("latest").isEmpty());

        assertFalse(FeedReference.hasViewedFeed("latest"));
        // half is getScreenMajorSize() / 2; for example, 1920 gives 960. Scrolling to exactly half
        // leaves the feed unviewed, and the feed counts as viewed only after the next scroll, back
        // to the top.
        int half = App.getDevice().getScreenMajorSize() / 2;
        latest.webView.scrollTo(0, half);
        assertFalse(FeedReference.hasViewedFeed("latest"));
        latest.webView.scrollTo(0, 0);
        assertTrue(FeedReference.hasViewedFeed("latest"));
    }

    @Test
    public void timelineThatNeverReportsReadyShowsTheErrorAndRetryReloadsIt() {
        FeedTimelineFragment latest = page(startGroup("latest"), 0);
        View error = latest.requireView().findViewById(R.id.timeline_error);
        String url = latest.webView.getUrl();
        // onPageFinished is reported without the page ever signalling that it is ready. At 9 s no
        // error shows. By 11 s the error is visible, the web view has been sent to about:blank,
        // and the description has text.
        shadowOf(latest.webView).getWebViewClient().onPageFinished(latest.webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(error.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("about:blank", latest.webView.getUrl());
        assertFalse(((TextView) error.findViewById(R.id.loading_error_description)).getText().toString().isEmpty());

        // Retry reloads the URL the page had before it was blanked, and hides the error.
        error.findViewById(R.id.loading_error_retry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, latest.webView.getUrl());
        assertFalse(error.getVisibility() == View.VISIBLE);

        // A load that fails before its watchdog is due: after Retry, that watchdog shows nothing.
        WebViewHelperClient client = (WebViewHelperClient) shadowOf(latest.webView).getWebViewClient();
        // This load is armed with onPageFinished and then fails at once with error -2, which shows
        // the error immediately. After Retry, idling 11 s passes the point where that load's
        // watchdog would fire, and the error must stay hidden.
        client.onPageFinished(latest.webView, url);
        client.onWebViewReceivedError(latest.webView, -2, "offline", url);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.findViewById(R.id.loading_error_retry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(error.getVisibility() == View.VISIBLE);
    }
}
