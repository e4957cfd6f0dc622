/*
 * Robolectric tests of the JavaScript bridge a timeline page receives. open() starts the "latest"
 * timeline group through TimelineGroupTest and takes the object registered on its first page's
 * WebView. Each test then calls the bridge with the JSON strings a page would send and parses the
 * JSON strings it answers. next() drains the looper and pops the next activity the application
 * started, and two tests call it right after open() so an activity already queued is not taken for
 * one the bridge started.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.altero.pugpigaudio.ui.fragment.AudioActionsFragment;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.PaywallActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimelineBridgeTest {
    /**
     * page and bridge are set by open(), so each test calls it before using either.
     */
    FeedTimelineFragment page;
    TimelineFragment.TimelineBridge bridge;

    /** The bridge object the timeline WebView of the "latest" feed was given, as its page calls it. */
    void open() {
        page = TimelineGroupTest.page(TimelineGroupTest.startGroup("latest"), 0);
        bridge = (TimelineFragment.TimelineBridge) shadowOf(page.webView).getJavascriptInterface("pugpigBridgeService");
    }

    static Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * True when the JSON array under key in answer contains xId. For example,
     * {"savedStories":["a","b"]} with xId "b" gives true.
     */
    private static boolean lists(String answer, String key, String xId) throws Exception {
        JSONArray ids = new JSONObject(answer).getJSONArray(key);
        for (int i = 0; i < ids.length(); i++) {
            if (xId.equals(ids.getString(i))) {
                return true;
            }
        }
        return false;
    }

    JSONObject story(int index) throws Exception {
        // The bridge's stories() answer is parsed again on each call, so the story at an index
        // reflects the current feed.
        return new JSONObject(bridge.stories()).getJSONArray("stories").getJSONObject(index);
    }

    @Test
    public void pageGetsItsTimelineAndStoriesAndReadyShowsIt() throws Exception {
        open();
        JSONObject info = new JSONObject(bridge.timelineInfo());
        assertEquals("Timeline", info.getString("timelineType"));
        // sourceURL is the page rewriter's source URL for "/t/latest", and themeURL has one entry
        // per configured timeline CSS URL.
        assertEquals(page.getUrlRewriter().sourceURL("/t/latest"), info.getString("sourceURL"));
        assertEquals("latest", info.getJSONObject("feedReference").getString("id"));
        assertEquals(App.getConfig().timelineCSSURLs.size(), info.getJSONArray("themeURL").length());
        assertEquals("s1", story(0).getString("id"));
        assertEquals(4, new JSONObject(bridge.stories()).getJSONArray("stories").length());

        // Pull-to-refresh stays off until the page reports it is ready. After that, a font-size
        // change of 1.5 reaches the WebView as text zoom 150.
        assertFalse(page.swipeRefresh.isEnabled());
        bridge.timelineIsReady("{\"version\": \"1.0.0\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.swipeRefresh.isEnabled());
        App.setActiveFontSize(1.5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(150, page.webView.getSettings().getTextZoom());
    }

    @Test
    public void articlesOpenInTheReaderAndLockedOnesOnThePaywall() throws Exception {
        open();
        next();
        // A story from the feed opens the reader, while a story from weekly-2026-12-07, which
        // issueAuthorisationStatus later reports as unauthorised, opens the paywall.
        bridge.viewArticle(story(0).toString());
        assertEquals(ContentActivity.class.getName(), next().getComponent().getClassName());

        String locked = "{\"id\": \"e1\", \"feed_id\": \"weekly-2026-12-07\"}";
        bridge.viewArticle(locked);
        assertEquals(PaywallActivity.class.getName(), next().getComponent().getClassName());
        // shouldViewWidget answers the string "false" for the locked story and also starts the
        // paywall.
        assertEquals("false", bridge.shouldViewWidget(locked));
        assertEquals(PaywallActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void savedAndReadStoriesComeFromTheAppAndChangesArePushedToThePage() throws Exception {
        open();
        String xId = new Story(story(0)).getXId();
        // setSaved toggles the story: the first call saves it and pushes 'savedStories' to the
        // page through evaluated JavaScript, and the second call with the same story removes it.
        bridge.setSaved("{\"story\": " + story(0) + "}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lists(bridge.savedStories(), "savedStories", xId));
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("'savedStories'"));
        bridge.setSaved("{\"story\": " + story(0) + "}");
        assertFalse(lists(bridge.savedStories(), "savedStories", xId));

        // Marking a story read through StoryManager, outside the bridge, must still reach both
        // readStories() and the page.
        StoryManager.setStoryRead(new Story(story(1)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lists(bridge.readStories(), "readStories", new Story(story(1)).getXId()));
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("'readStories'"));
    }

    @Test
    public void appStateCommandsAnswerFromTheApp() throws Exception {
        open();
        // storeSet takes a key and value object, and storeGet takes the key as a JSON string and
        // answers the value JSON-quoted.
        bridge.storeSet("{\"key\": \"k\", \"value\": \"v\"}");
        assertEquals("\"v\"", bridge.storeGet("\"k\""));
        JSONObject auth = new JSONObject(bridge.authorisationStatus());
        // When signed out, the state is "inactive" with a null store, and each issue id asked
        // about maps to false.
        assertEquals("inactive", auth.getString("state"));
        assertTrue(auth.isNull("store"));
        assertEquals("{\"weekly-2026-12-07\":false}", bridge.issueAuthorisationStatus("[\"weekly-2026-12-07\"]"));
        // Localised strings come back JSON-quoted. An id of "x" with quantity "many" gives a JSON
        // empty string, and quantity 2 with params ["2"] gives "2 tracks".
        assertEquals(JSONObject.quote(App.getContext().getString(R.string.timeline_loading_error_retry)),
                bridge.localizableString("{\"stringId\": \"timeline_loading_error_retry\"}"));
        assertEquals("\"\"", bridge.localizableQuantityString("{\"stringId\": \"x\", \"quantity\": \"many\"}"));
        assertEquals("\"2 tracks\"", bridge.localizableQuantityString("{\"stringId\": \"audioplayer_number_of_tracks\", \"quantity\": 2, \"params\": [\"2\"]}"));
    }

    @Test
    public void galleryAndAudioCommandsStartTheirScreens() throws Exception {
        open();
        next();
        // The gallery and audio player commands start their screens, and playAudio adds an
        // AudioActionsFragment to the activity's fragment manager.
        bridge.openImageGallery("{\"images\": [{\"url\": \"https://localhost:8443/img/red.png\"}]}");
        assertEquals(ImageGalleryActivity.class.getName(), next().getComponent().getClassName());
        bridge.openAudioPlayer();
        assertEquals(AudioPlayerActivity.class.getName(), next().getComponent().getClassName());
        bridge.playAudio("{\"url\": \"https://localhost:8443/audio/s1.wav\", \"story\": " + story(0) + "}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.requireActivity().getSupportFragmentManager().findFragmentByTag("AudioActionsFragment") instanceof AudioActionsFragment);
    }
}
