/*
 * Tests how App.handleDeepLink routes links. Each link goes in through open() from the tab screen
 * built in setUp, through LauncherActivity, or as a tap in a web view. The test then reads back
 * what was started, what was shown and what was tracked. started() drains the application's queue
 * of started activities, so each check sees only the starts since the one before. Analytics events
 * collect in a shared static list through Recorder, which setUp registers once and then empties.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.ui.*;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.stubs.BillingForTests;
import com.altero.stubs.StoreBillingService;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every route of App.handleDeepLink, reached from a screen of the running app or through the launcher. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * Paths starting with "/" are resolved against this origin by open(), and several assertions
     * expect routed content URLs rewritten onto it.
     */
    private static final String LIVE = "https://localhost:8443";
    /**
     * Static so that Recorder, a nested class registered with the app's analytics, can append to
     * it. It is synchronized so that adds and test reads go through one lock.
     */
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private TabContainerActivity host;

    @Before
    public void setUp() {
        // Recorder is added only if no provider of its class is registered yet. A second one would
        // record every event twice.
        if (App.getAnalytics().getProviderByName(Recorder.class.getName()) == null) {
            App.getAnalytics().addProvider(new Recorder());
        }
        TestSupport.bindAudioService();
        TestSupport.installBrowser();
        host = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        // Drains the starts caused by building the host, and clearing events afterwards drops its
        // startup tracking. Every test therefore begins with an empty queue and list.
        started();
        events.clear();
    }

    static class Recorder extends Analytics {
        @Override
        public void trackEvent(String name, Map<String, String> params) {
            events.add(name + " " + params);
        }
    }

    private static boolean open(String link, boolean startNewTask, Activity from) {
        return App.handleDeepLink(from, Uri.parse(link.startsWith("/") ? LIVE + link : link), startNewTask);
    }

    /** The activities started since the last call, in start order. */
    private static List<Intent> started() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> result = new ArrayList<>();
        // Inserting each popped intent at index 0 reverses the newest-first order in which they
        // are handed out, giving start order. The loop ends on the first null, so the queue is
        // left empty.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            result.add(0, next);
        }
        return result;
    }

    private static String names(List<Intent> intents) {
        // For example, the short class name ".ui.CustomIconsActivity" becomes
        // "CustomIconsActivity", so the expected lists compare against bare class names.
        return intents.stream().map(i -> i.getComponent().getShortClassName().replace(".ui.", "")).collect(Collectors.toList()).toString();
    }

    private static Intent only(Class<?> expected) {
        List<Intent> all = started();
        // Fails unless exactly one activity was started, and prints the whole list when the count
        // is wrong.
        assertEquals(all.toString(), 1, all.size());
        assertEquals(expected.getName(), all.get(0).getComponent().getClassName());
        return all.get(0);
    }

    private static <T extends Activity> T show(Intent intent, Class<T> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Builds the activity from the routed intent and runs it through setup, so the assertions
        // check the screen as the user would see it.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The feed id the timeline group of the activity shows once loaded. */
    private static String shownFeed(Activity activity) {
        ViewPager2 pager = activity.findViewById(R.id.viewpager);
        // Feeds load asynchronously, so the adapter may still be empty right after setup. The wait
        // also runs main-thread work until the pager has pages.
        TestSupport.waitFor("timeline feeds", () -> pager.getAdapter() != null && pager.getAdapter().getItemCount() > 0);
        return ((TimelinePagerAdapter) pager.getAdapter()).getFeedId(pager.getCurrentItem());
    }

    @Test
    public void launcherLinkOpensTheTabOnItsFeed() {
        // The fragment "s9" is expected to arrive as the selected story, "news" as the tab and
        // "sport" as the feed within it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LIVE + "/t/news/sport#s9"));
        // The launcher finishes itself once it has forwarded the link.
        assertTrue(Robolectric.buildActivity(LauncherActivity.class, link).setup().get().isFinishing());
        Intent tab = only(TabContainerActivity.class);
        assertEquals("s9", tab.getStringExtra(TabContainerActivity.SELECTED_STORY_ID));
        TabContainerActivity tabs = show(tab, TabContainerActivity.class);
        // The news tab is expected at position 0 of the tab bar.
        assertEquals(0, ((TabLayout) tabs.findViewById(R.id.tab_bar)).getSelectedTabPosition());
        assertEquals("sport", shownFeed(tabs));
    }

    @Test
    public void launcherPutsTheTabsBeneathTheTargetOrOpensThemAlone() {
        // A command link opens two screens: the tabs first, beneath, and the command's screen on
        // top.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LIVE + "/c/custom_icon"))).setup();
        assertEquals("[TabContainerActivity, CustomIconsActivity]", names(started()));

        // None of these paths names a routable target: the empty path, the root, the app's own
        // pages and an unknown tab. Each starts the tabs alone, with no extras and with the task
        // cleared.
        for (String path : new String[]{"", "/", "/index.html", "/bolt_timeline.html", "/bolt_storefront.html", "/t/nosuchtab"}) {
            Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LIVE + path))).setup();
            Intent tabs = only(TabContainerActivity.class);
            assertNull(path, tabs.getExtras());
            assertTrue((tabs.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        }
    }

    @Test
    public void notificationLinkIsHandledAsFromTheNotification() {
        // The saved intent of the notification's pending intent is what a tap would deliver, so
        // the launcher is built from it directly.
        Intent tap = shadowOf(AppUtils.getNotificationPendingIntent(Uri.parse("https://example.org/story"), "camp7")).getSavedIntent();
        assertEquals("camp7", tap.getStringExtra(LauncherActivity.NOTIFICATION_CAMPAIGN));
        Robolectric.buildActivity(LauncherActivity.class, tap).setup();
        // The second start is the external view of the notification's link, after the tabs.
        assertEquals(Uri.parse("https://example.org/story"), started().get(1).getData());
        // The source reads Notification rather than DeepLink, because the campaign extra marks the
        // link as coming from a notification.
        assertEquals("[ExternalLinkOpened {url=https://example.org/story, source=Notification}]", events.toString());
    }

    @Test
    public void storefrontAndUnknownTabs() {
        // The editions tab is a storefront, so the path segment after it becomes the selected
        // feed. The "#x" fragment is dropped rather than kept as a story.
        assertTrue(open("/t/editions/print-2026-12#x", false, host));
        Intent tab = only(TabContainerActivity.class);
        assertEquals("print-2026-12", tab.getStringExtra(TabContainerActivity.SELECTED_FEED_ID));
        assertNull(tab.getStringExtra(TabContainerActivity.SELECTED_STORY_ID));
        assertEquals(1, ((TabLayout) show(tab, TabContainerActivity.class).findViewById(R.id.tab_bar)).getSelectedTabPosition());

        // A bare "/t" names no tab: it is reported unhandled even with startNewTask set, and
        // nothing is started.
        assertFalse(open("/t", true, host));
        assertTrue(started().isEmpty());
    }

    @Test
    public void settingsItemsOpenTheirScreenAboveTheSettingsTab() {
        open("/t/settings/saved", false, host);
        List<Intent> stack = started();
        // The first start selects the settings tab by name and the second opens the item's own
        // screen above it.
        assertEquals("settings", stack.get(0).getStringExtra(TabContainerActivity.SELECTED_TAB_NAME));
        show(stack.get(1), SavedTimelineActivity.class);

        open("/t/settings/faq?lang=fr", false, host);
        Intent faq = show(started().get(1), WebContentActivity.class).getIntent();
        // The query of the link is kept on the web page the faq item opens.
        assertTrue(faq.getDataString(), faq.getDataString().endsWith("/pages/faq.html?lang=fr"));

        open("/t/settings/textsize", false, host);
        // The textsize item has no screen of its own, so only the settings tab opens.
        only(TabContainerActivity.class);
    }

    @Test
    public void hiddenTabsOpenOnTheirOwn() throws Exception {
        // The tabs are built through the private JSON constructor and appended to the live config,
        // so the router finds them by name.
        Constructor<BoltConfig.CustomTab> tab = BoltConfig.CustomTab.class.getDeclaredConstructor(JSONObject.class);
        tab.setAccessible(true);
        App.getConfig().tabs.add(tab.newInstance(new JSONObject("{name: 'extra', type: 'timeline', hidden: true}")));
        App.getConfig().tabs.add(tab.newInstance(new JSONObject("{name: 'more', type: 'settings', hidden: true, parameters: {menu: [{type: 'web', name: 'faq'}]}}")));
        App.getConfig().tabs.add(tab.newInstance(new JSONObject("{name: 'puzzle', type: 'webview', hidden: true, parameters: {url: '/bolt_search.html'}}")));

        assertTrue(open("/t/extra/world#s2", false, host));
        // A hidden timeline tab opens in its own activity, which carries the feed and story just
        // as the tab container would.
        Intent extra = only(ExternalTabActivity.class);
        assertEquals("world", extra.getStringExtra(TabContainerActivity.SELECTED_FEED_ID));
        assertEquals("s2", extra.getStringExtra(TabContainerActivity.SELECTED_STORY_ID));

        assertTrue(open("/t/more/faq", true, host));
        List<Intent> stack = started();
        // With startNewTask set, the tabs go underneath, then the hidden settings tab, then the
        // faq page above it.
        assertEquals("[TabContainerActivity, ExternalTabActivity, WebContentActivity]", names(stack));
        ExternalTabActivity more = show(stack.get(1), ExternalTabActivity.class);
        // The hidden tab's screen has no tab bar, shows the settings content directly and offers
        // an up button.
        assertEquals(View.GONE, more.findViewById(R.id.tab_bar).getVisibility());
        assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.tab_content) instanceof SettingsFragment);
        assertTrue((more.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(open("/t/puzzle?q=crossword", false, host));
        // The webview tab's configured URL, resolved against the live origin, gets the link's
        // query appended: "/bolt_search.html" plus "?q=crossword".
        assertEquals(LIVE + "/bolt_search.html?q=crossword", shadowOf(webView(show(only(ExternalTabActivity.class), ExternalTabActivity.class)
                .findViewById(R.id.tab_content))).getLastLoadedUrl());
    }

    @Test
    public void webviewTabShowsItsPageWithTheLinksQueryAndRoutesItsLinks() {
        assertTrue(open("/t/search?q=fish", false, host));
        TabContainerActivity tabs = show(only(TabContainerActivity.class), TabContainerActivity.class);
        // The search tab is expected at position 2 of the tab bar.
        assertEquals(2, ((TabLayout) tabs.findViewById(R.id.tab_bar)).getSelectedTabPosition());
        WebView page = webView(tabs.findViewById(R.id.tab_content));
        assertEquals(LIVE + "/bolt_search.html?q=fish", shadowOf(page).getLastLoadedUrl());
        // Returning true means the page's client took over a content link instead of letting the
        // web view load it. The link then opens as a story in ContentActivity.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap(LIVE + "/feeds/latest/s1.html")));
        assertEquals(LIVE + "/feeds/latest/s1.html", only(ContentActivity.class).getStringExtra(ContentActivity.DEEP_LINK));
    }

    @Test
    public void voucherLinkOpensTheVoucherScreenWhichRefusesTheCode() {
        assertTrue(open("/c/voucher/ABC123", false, host));
        // The code segment after "/c/voucher/" is prefilled into the voucher screen.
        RedeemVoucherActivity voucher = show(only(RedeemVoucherActivity.class), RedeemVoucherActivity.class);
        assertEquals("ABC123", ((TextView) voucher.findViewById(R.id.voucher_code)).getText().toString());
        voucher.findViewById(R.id.voucher_redeem).performClick();
        // The refused code leaves the screen open with a status message and does not authorise the
        // user.
        assertEquals(voucher.getString(R.string.voucher_refused), ((TextView) voucher.findViewById(R.id.voucher_status)).getText().toString());
        assertFalse(voucher.isFinishing());
        assertFalse(App.getAuth().isAuthorised());
    }

    @Test
    public void dynamicTimelinesByNameAndId() {
        // "/d/latest" names a feed directly, and the dynamic timeline is shown with an up button.
        assertTrue(open("/d/latest", false, host));
        TabContainerActivity byName = show(only(TabContainerActivity.class), TabContainerActivity.class);
        assertEquals("latest", shownFeed(byName));
        assertTrue((byName.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The "id-" prefix marks a feed id, so "/d/id-world" shows feed "world".
        assertTrue(open("/d/id-world", true, host));
        assertEquals("world", shownFeed(show(only(TabContainerActivity.class), TabContainerActivity.class)));

        // An empty id after "id-", or no name at all, is unhandled, and nothing is started.
        assertFalse(open("/d/id-", false, host));
        assertFalse(open("/d/", true, host));
        assertTrue(started().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void commandsOpenTheirScreens() {
        // Pairs of command link and the one activity it must start. The route is cast back from
        // Object when used.
        Object[][] routes = {
                {"/c/timelineset/topics", FeedSelectActivity.class}, {"/c/subscribe", SubscribeActivity.class},
                {"/c/custom_icon", CustomIconsActivity.class}, {"/c/onboarding", OnboardingActivity.class},
                {"/c/audioplayer", AudioPlayerActivity.class}, {"/c/analyticstracking", AnalyticsConsentActivity.class},
                {"/c/search?q=fish%20pie", WebContentActivity.class}};
        for (Object[] route : routes) {
            assertTrue((String) route[0], open((String) route[0], false, host));
            show(only((Class<?>) route[1]), (Class<Activity>) route[1]);
        }
        // The search command loads the search page with its query still percent-encoded, so
        // "fish%20pie" is not decoded on the way through.
        open("/c/search?q=fish%20pie", false, host);
        assertEquals(LIVE + "/bolt_search.html?q=fish%20pie", started().get(0).getDataString());
        open("/c/register", false, host);
        // The register command opens the same login management screen as sign-in, with the
        // REGISTER flag set.
        assertTrue(only(WebLoginProviderManagementActivity.class).getBooleanExtra(WebLoginProviderManagementActivity.REGISTER, false));

        // The timelineset command needs a name after it, and unknown commands are unhandled.
        for (String nothing : new String[]{"/c/timelineset", "/c/nosuch"}) {
            assertFalse(nothing, open(nothing, false, host));
        }
        assertTrue(started().isEmpty());
    }

    @Test
    public void signInOnlyWhenSignedOut() {
        assertTrue(open("/c/signin", false, host));
        only(WebLoginProviderManagementActivity.class);
        // Sign-in tracks LoginSelected with DeepLink as its source.
        assertEquals("[LoginSelected {source=DeepLink}]", events.toString());

        // Once signed in, the link starts nothing. It counts as handled from a running screen, but
        // not with startNewTask set.
        App.getAuth().signIn(host, false);
        assertTrue(open("/c/signin", false, host));
        assertFalse(open("/c/signin", true, host));
        App.getAuth().signOut();
        assertTrue(started().isEmpty());
    }

    @Test
    public void verifyPicksUpAPurchaseMadeOutsideTheApp() {
        BillingForTests.setPaid(true);
        try {
            // With billing set to paid, this purchase goes through the store directly and so does
            // not yet authorise the app.
            new StoreBillingService().purchase(host, "subscription_monthly");
            assertFalse(App.getAuth().isAuthorisedByGoogleStore());
            // The verify command queries the store and picks up the purchase.
            assertTrue(open("/c/verify", false, host));
            assertTrue(App.getAuth().isAuthorisedByGoogleStore());
        } finally {
            // The reset and the second verify run even if an assertion fails, so a paid state
            // cannot leak into later tests.
            BillingForTests.setPaid(false);
            open("/c/verify", true, host);
        }
        assertFalse(App.getAuth().isAuthorisedByGoogleStore());
        assertTrue(started().isEmpty());
    }

    @Test
    public void logsOpenFromTheForegroundScreenAfterAMoment() {
        open("/c/logs", false, host);
        // The logs screen does not open at once; it opens only after the main looper has run 500
        // ms of delayed work.
        assertTrue(started().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        only(LogActivity.class);

        open("/c/logs/SEND", false, host);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // "/c/logs/SEND" starts a chooser, and the send intent it wraps is read from EXTRA_INTENT.
        Intent mail = started().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The selector restricts the chooser to mail apps by giving a mailto address.
        assertEquals(Uri.parse("mailto:support@example.com"), mail.getSelector().getData());
    }

    @Test
    public void buyEndsUnpaid() {
        // The store product ids load in the background, and buying before they arrive would find
        // no product to buy.
        TestSupport.waitFor("product ids", () -> !App.getAuth().storeProductId("weekly-2026-12-14").isEmpty());
        assertTrue(open("/c/buy/weekly-2026-12-14", false, host));
        TestSupport.waitFor("purchase", () -> !events.isEmpty());
        // The edition id is mapped to a store product id in the tracked event.
        assertEquals("[SinglePurchaseSelected {productId=edition.weekly.2026_12_14}]", events.toString());
        assertFalse(App.getAuth().isAuthorisedForFeed("weekly-2026-12-14"));
        // A buy with no edition id is unhandled.
        assertFalse(open("/c/buy", true, host));
    }

    @Test
    public void linkTappedInATimelineCarriesItsTabGroup() {
        // Waits for the host's timeline feeds before looking for the page's web view inside the
        // pager.
        shownFeed(host);
        TestSupport.waitFor("timeline web view", () -> webView(host.findViewById(R.id.viewpager)) != null);
        WebView timeline = webView(host.findViewById(R.id.viewpager));
        WebViewClient client = shadowOf(timeline).getWebViewClient();
        // A dynamic timeline link tapped in a timeline carries the tab group it was tapped in.
        assertTrue(client.shouldOverrideUrlLoading(timeline, tap(App.getNoxyBaseUrl() + "/d/id-world")));
        assertEquals("news", only(TabContainerActivity.class).getStringExtra(TabContainerActivity.TAB_GROUP));
        assertTrue(client.shouldOverrideUrlLoading(timeline, tap("https://example.org/ad")));
        // External links tapped in a timeline are tracked with the tab group and an empty filter
        // group.
        assertEquals("[ExternalLinkOpened {url=https://example.org/ad, source=Timeline, tabGroup=news, filterGroup=}]", events.toString());
    }

    /**
     * Depth-first search that returns the first WebView at or below the view, or null if there is
     * none. A non-group view ends the loop at once.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Builds a request as a user tap would produce one: a main-frame GET with a gesture, not a
     * redirect and with no headers.
     */
    private static WebResourceRequest tap(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void localMailAndExternalLinks() {
        String loopback = App.getNoxyBaseUrl().replace("//localhost:", "//127.0.0.1:");
        for (String local : new String[]{App.getNoxyBaseUrl(), loopback}) {
            assertTrue(open(local + "/feeds/latest/s1.html", false, host));
            // Content on the local server opens as a story, with its URL rewritten onto the live
            // origin.
            assertEquals(LIVE + "/feeds/latest/s1.html", only(ContentActivity.class).getStringExtra(ContentActivity.DEEP_LINK));
            // The local base URL with no path is unhandled.
            assertFalse(open(local, false, host));
        }

        assertTrue(open("mailto:help@example.org", false, host));
        assertEquals("mailto:help@example.org", started().get(0).getDataString());
        // Mail links open externally without being tracked.
        assertTrue(events.isEmpty());

        assertTrue(open("https://example.org/page", false, host));
        assertEquals(Intent.ACTION_VIEW, started().get(0).getAction());
        assertEquals("[ExternalLinkOpened {url=https://example.org/page, source=DeepLink}]", events.toString());

        // From here on, a start only succeeds if some installed activity resolves the intent. The
        // installed browser handles only https, http and mailto, so this link has no handler and
        // is reported unhandled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(open("whatsapp://send?text=harbour", false, host));
    }
}
