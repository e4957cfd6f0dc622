/*
 * Robolectric tests of web article pages in ContentActivity. They check that the article loads
 * from the local server base, that the font size sets the text zoom, that the bridge answers
 * commands, and that scroll depth is reported when the article closes. web finds the current
 * page's WebView. pageLoads fires the load callbacks that the shadow WebView never fires itself.
 * nextStarted reads the next intent started, after posted work has run.
 */
package com.altero.pugpigbolt.ui.views;

import static com.altero.pugpigbolt.ui.ContentActivityTest.call;
import static com.altero.pugpigbolt.ui.ContentActivityTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ContentActivityTest;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;

import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** WebView runs no JavaScript under Robolectric: the bridge commands are called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // App keeps the first test's Application
public class ContentWebLayoutTest {

    /**
     * The page fragment appears only some time after the activity opens, so the wait needs both
     * the adapter and the fragment at the current position.
     */
    static WebView web(ContentActivity a) {
        TestSupport.waitFor("content page", () -> ContentActivityTest.adapter(a) != null
                && ContentActivityTest.adapter(a).getFragment(ContentActivityTest.pager(a).getCurrentItem()) != null);
        return ContentActivityTest.adapter(a).getFragment(ContentActivityTest.pager(a).getCurrentItem())
                .getView().findViewById(R.id.webview);
    }

    /**
     * Calls onPageStarted and then onPageFinished for the last URL loaded, in the order a real
     * load would report them.
     */
    static void pageLoads(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    static Intent nextStarted() {
        // Idling first lets intents started from posted work be recorded before the next one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void articleLoadsThroughTheLocalServerAndAnswersBridgeCommands() {
        // A font size of 1.5 is expected to become a text zoom of 150 percent. It is set before
        // the article opens so the page picks it up.
        App.setActiveFontSize(1.5);
        List<Story> latest = ContentActivityTest.stories("latest");
        ContentActivity reader = ContentActivityTest.open(latest.get(0), "latest", false);
        WebView web = web(reader);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(App.getNoxyBaseUrl()));
        pageLoads(web);
        assertEquals(150, web.getSettings().getTextZoom());

        Object bridge = shadowOf(web).getJavascriptInterface("pugpigBridgeService");
        // baseUrl answers with a JSON-quoted string, and paywallState answers with a JSON object.
        assertEquals(JSONObject.quote("https://localhost:8443/feeds/latest/s1.html"), call(bridge, "baseUrl"));
        assertEquals("{\"paywall\":\"standard\"}", call(bridge, "paywallState"));

        call(bridge, "openImageGallery", "img1");
        Intent gallery = nextStarted();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        call(bridge, "openAudioPlayer");
        assertEquals(AudioPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A playAudio call whose JSON has no url opens no audio actions sheet; one with a url
        // does.
        call(bridge, "playAudio", "{\"title\":\"no url\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("AudioActionsFragment"));
        call(bridge, "playAudio", "{\"url\":\"https://localhost:8443/audio/s1.wav\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(reader.getSupportFragmentManager().findFragmentByTag("AudioActionsFragment"));

        call(bridge, "addToCalendar", latest.get(1).toString());
        // addToCalendar starts a chooser whose EXTRA_INTENT is an ACTION_EDIT event carrying the
        // story's title and its begin time in epoch milliseconds.
        Intent calendar = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Winter festival", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(Instant.parse("2026-12-19T10:00:00Z").toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void scrollDepthIsTrackedWhenTheArticleCloses() {
        ContentActivityTest.recordAnalytics();
        List<Story> latest = ContentActivityTest.stories("latest");
        // The article that is loaded and closed without scrolling records no ScrollDepth event.
        // After a 400 px scroll, closing the first article records "ScrollDepth s1", where s1
        // matches the file name in that story's base URL.
        ActivityController<ContentActivity> unscrolled = ContentActivityTest.controller(latest.get(1), "latest", false);
        pageLoads(web(unscrolled.get()));
        unscrolled.pause().stop().destroy();
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("ScrollDepth")));

        ActivityController<ContentActivity> reader = ContentActivityTest.controller(latest.get(0), "latest", false);
        WebView web = web(reader.get());
        pageLoads(web);
        web.scrollTo(0, 400);
        reader.pause().stop().destroy();
        assertTrue(events.toString(), events.contains("ScrollDepth s1"));
    }
}
