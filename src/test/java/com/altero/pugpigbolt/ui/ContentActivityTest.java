/*
 * Drives the article reader under Robolectric and supplies static helpers that other reader tests
 * reuse. Stories fetched from a feed go to the reader as JSON in an intent. The helpers build that
 * intent, find the pager and its adapter, wait for a page count and read the current page's story.
 * Timeline commands are sent through the page's JavaScript interface by reflection, and analytics
 * are collected by an extra provider.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.ui.adapter.ArticleContentPagerAdapter;
import com.altero.pugpigbolt.ui.fragment.TimelineFragment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.altero.stubs.BillingForTests;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // App keeps the first test's Application
public class ContentActivityTest {
    /**
     * Filled by the provider that recordAnalytics adds, one "eventName storyId" string per event,
     * such as "SwipeForward s3".
     */
    public static final List<String> events = new ArrayList<>();

    /** The stories of a feed as the timeline page hands them over. */
    public static List<Story> stories(String feedId) {
        // The fetch answers through a callback, so waitFor polls until the list holds articles; a
        // feed that returns none never ends the wait.
        List<Story> out = new ArrayList<>();
        StoriesFeed.fetch(feedId, r -> out.addAll(((StoriesFeed.Response) r).getArticles()));
        TestSupport.waitFor(feedId, () -> !out.isEmpty());
        return out;
    }

    /**
     * Takes the first public method whose name and parameter count match, so overloads with the
     * same count are not told apart; an unknown command fails the test with an AssertionError.
     */
    public static Object call(Object bridge, String name, Object... args) {
        try {
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    // A public method still fails reflective invocation with
                    // IllegalAccessException when its declaring class is not public, so access is
                    // opened first.
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no bridge command " + name);
    }

    /**
     * Searches the fragment tree depth first for a TimelineFragment that already has a view; a
     * fragment without one is skipped, but its children are still searched. Null means none is
     * ready yet, which keeps waitFor polling.
     */
    public static TimelineFragment timeline(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof TimelineFragment && f.getView() != null) return (TimelineFragment) f;
            TimelineFragment t = timeline(f.getChildFragmentManager());
            if (t != null) return t;
        }
        return null;
    }

    public static ContentActivity open(Story story, String feedId, boolean retain) {
        return controller(story, feedId, retain).get();
    }

    /**
     * The story goes in as its JSON string, or a null extra when story is null, with the feed id,
     * "/t" as source screen and the carousel flag; setup() runs create, start and resume.
     */
    public static ActivityController<ContentActivity> controller(Story story, String feedId, boolean retain) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.JSON, story == null ? null : story.toString())
                .putExtra(ContentActivity.FEED_ID, feedId).putExtra(ContentActivity.SOURCE_SCREEN, "/t")
                .putExtra(ContentActivity.RETAIN_CAROUSEL_STATE, retain);
        return Robolectric.buildActivity(ContentActivity.class, intent).setup();
    }

    public static ViewPager2 pager(ContentActivity a) {
        return a.findViewById(R.id.viewpager);
    }

    public static ArticleContentPagerAdapter adapter(ContentActivity a) {
        return (ArticleContentPagerAdapter) pager(a).getAdapter();
    }

    /**
     * Null while the pager has no adapter yet; otherwise the story the adapter picks for the
     * current index.
     */
    public static Story current(ContentActivity a) {
        ArticleContentPagerAdapter ad = adapter(a);
        return ad == null ? null : ad.getBestStoryForIndex(pager(a).getCurrentItem());
    }

    /**
     * Waits for an exact count, so callers pass 4 for the four-story "latest" feed.
     */
    public static void waitPages(ContentActivity a, int count) {
        TestSupport.waitFor(count + " pages", () -> adapter(a) != null && adapter(a).getItemCount() == count);
    }

    /**
     * The provider stays on the app's analytics; an event without a storyId parameter is recorded
     * as "name null".
     */
    public static void recordAnalytics() {
        App.getAnalytics().addProvider(new Analytics() {
            @Override
            public void trackEvent(String name, Map<String, String> params) {
                events.add(name + " " + params.get("storyId"));
            }
        });
    }

    @Test
    public void timelineViewArticleOpensTheStoryThenPagesItsFeedAndSwipesWithAnalytics() {
        recordAnalytics();
        TestSupport.bindAudioService();
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        TabContainerActivity tabs = TestSupport.followStartedActivity(launcher.get(), TabContainerActivity.class);
        TestSupport.waitFor("timeline", () -> timeline(tabs.getSupportFragmentManager()) != null);
        WebView web = timeline(tabs.getSupportFragmentManager()).getView().findViewById(R.id.timeline_webview);
        // Index 1 of "latest" is s2, so the reader should open on the second of four pages.
        Story s2 = stories("latest").get(1);

        // Sends the story JSON to the viewArticle command as the timeline page would, which starts
        // the reader from the tab screen.
        call(shadowOf(web).getJavascriptInterface("pugpigBridgeService"), "viewArticle", s2.toString());
        ContentActivity reader = TestSupport.followStartedActivity(tabs, ContentActivity.class);
        waitPages(reader, 4);
        assertEquals("s2", current(reader).getId());
        assertEquals(1, pager(reader).getCurrentItem());

        // Dragging by minus 70% of the pager width carries it past halfway, so it settles on index
        // 2, story s3, and reports a forward swipe.
        pager(reader).beginFakeDrag();
        pager(reader).fakeDragBy(-pager(reader).getWidth() * 0.7f);
        pager(reader).endFakeDrag();
        TestSupport.waitFor("swipe", () -> pager(reader).getCurrentItem() == 2);
        assertEquals("s3", current(reader).getId());
        assertTrue(events.toString(), events.contains("SwipeForward s3"));
    }

    @Test
    public void contentDeepLinkLooksUpTheStoryAndPagesItsFeed() {
        ContentActivity host = open(stories("latest").get(0), "latest", false);
        App.handleDeepLink(host, Uri.parse("https://localhost:8443/feeds/latest/s4.html"), false);
        Intent next = shadowOf(host).getNextStartedActivity();
        // The link arrives unchanged in the DEEP_LINK extra, and the reader reaches s4 only after
        // loading the feed, hence the wait below.
        assertEquals(next.getStringExtra(ContentActivity.DEEP_LINK), "https://localhost:8443/feeds/latest/s4.html");
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, next).setup().get();
        waitPages(reader, 4);
        TestSupport.waitFor("s4", () -> "s4".equals(current(reader).getId()));

        // Registering an alias host lets a link on it resolve like one on the main domain; the
        // change is made on the app's config and not undone here.
        App.getConfig().aliasDomains.add("alias.example.org");
        App.handleDeepLink(host, Uri.parse("https://alias.example.org/feeds/latest/s2.html"), false);
        ContentActivity aliased = Robolectric.buildActivity(ContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitPages(aliased, 4);
        TestSupport.waitFor("s2", () -> "s2".equals(current(aliased).getId()));
    }

    @Test
    public void storyIsMarkedReadAfterThreeSecondsOnlyWhenUnlocked() {
        Story s1 = stories("latest").get(0);
        ActivityController<ContentActivity> locked = controller(s1, "latest", false);
        waitPages(locked.get(), 4);
        // Four seconds is past the three-second mark, so the story staying unread shows the timer
        // does not run while locked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(StoryManager.hasReadStory(s1));
        locked.pause().stop().destroy();
        BillingForTests.setPaid(true);
        try {
            App.getAuth().storePurchaseProduct(locked.get(), "subscription_annual");
            Robolectric.buildActivity(ContentActivity.class, locked.get().getIntent()).setup();
            // 3.1 seconds is just past the three seconds the read mark needs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            assertTrue(StoryManager.hasReadStory(s1));
        } finally {
            BillingForTests.setPaid(false);
            App.getAuth().verifySubscriptions();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void byToolbarStorySavesUnsavesAndShares() {
        List<Story> latest = stories("latest");
        ContentActivity reader = open(latest.get(0), "latest", false);
        waitPages(reader, 4);
        assertEquals("Local", reader.getSupportActionBar().getTitle().toString());
        // menu_save marks the story saved and menu_saved removes it again.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(StoryManager.isSaved(latest.get(0).getXId()));
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_saved));
        assertFalse(StoryManager.isSaved(latest.get(0).getXId()));

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text carries the story's web path, feeds/latest/s1.html for the first story.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("feeds/latest/s1.html"));
    }

    @Test
    public void failedFeedShowsErrorViewAndRetryFetchesAgain() {
        ContentActivity reader = open(null, "no-such-feed", false);
        View error = reader.findViewById(R.id.content_error);
        TestSupport.waitFor("error view", () -> error.getVisibility() == View.VISIBLE);
        error.findViewById(R.id.loading_error_retry).performClick();
        // Retry hides the error view at once, before the repeated fetch fails and shows it again.
        assertEquals(View.GONE, error.getVisibility());
        TestSupport.waitFor("error view again", () -> error.getVisibility() == View.VISIBLE);
        assertNotNull(((android.widget.TextView) error.findViewById(R.id.loading_error_description)).getText());
    }
}
