/*
 * Exercises the audio service through the ways tracks reach it: the timeline page's bridge, an
 * article page's bridge, and direct addTracks calls. Each test then checks the resulting queue and
 * media session state. startTabs binds the service and launches the app from its launcher intent
 * into the tab container. bridgeOf searches the window's views for the bridge object the web page
 * calls. tapInSheet checks the actions sheet, taps one action and delivers the resulting start
 * intent to the service, so the service field must be set before it runs.
 */
package com.altero.pugpigaudio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.ui.fragment.AudioActionsFragment;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {
    private static final String AUDIO = "https://localhost:8443/audio/s1.wav";
    /**
     * The story JSON the page passes along; its url and thumbnail_url are later expected on the
     * queued item.
     */
    private static final String STORY = "{\"id\":\"s1\",\"title\":\"City council approves a new riverside park\","
            + "\"url\":\"https://localhost:8443/feeds/latest/s1.html\",\"thumbnail_url\":\"https://localhost:8443/img/green.png\"}";

    private AudioPlayerService service;

    private TabContainerActivity startTabs() {
        service = TestSupport.bindAudioService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the launcher through create, start and resume, and the launcher then
        // starts the tab container that followStartedActivity picks up.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        return TestSupport.followStartedActivity(launcher, TabContainerActivity.class);
    }

    private static PugpigBridgeService bridgeOf(Activity activity) {
        PugpigBridgeService[] found = new PugpigBridgeService[1];
        // The one-element array lets the lambda hand back what it found, and waitFor repeats the
        // search until a WebView carries the bridge.
        TestSupport.waitFor("the page bridge", () -> (found[0] = findBridge(activity.getWindow().getDecorView())) != null);
        return found[0];
    }

    private static PugpigBridgeService findBridge(View view) {
        if (view instanceof WebView) {
            // getJavascriptInterface gives the object added under that name, or null when there is
            // none.
            return (PugpigBridgeService) shadowOf((WebView) view).getJavascriptInterface("pugpigBridgeService");
        }
        // The search is depth-first, and a WebView without the interface yields null, so the
        // search goes on to the next child.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PugpigBridgeService bridge = findBridge(((ViewGroup) view).getChildAt(i));
                if (bridge != null) {
                    return bridge;
                }
            }
        }
        return null;
    }

    /** Waits for the actions sheet, checks its header and taps the given action. */
    private void tapInSheet(FragmentActivity activity, String title, int action) {
        AudioActionsFragment[] sheet = new AudioActionsFragment[1];
        // The sheet is found by its tag, and the wait also requires its view because the view is
        // built after the fragment is added.
        TestSupport.waitFor("the audio actions sheet", () -> (sheet[0] = (AudioActionsFragment)
                activity.getSupportFragmentManager().findFragmentByTag("AudioActionsFragment")) != null && sheet[0].getView() != null);
        assertEquals(title, ((TextView) sheet[0].requireView().findViewById(R.id.header_title)).getText().toString());
        sheet[0].requireView().findViewById(action).performClick();
        // The tapped action sends a start intent, and delivering it here applies the change before
        // the caller asserts.
        TestSupport.deliverStartedServices(service);
    }

    private int sessionState() {
        PlaybackStateCompat state = service.getMediaSession().getController().getPlaybackState();
        // No playback state yet reads as STATE_NONE, so callers always compare plain ints.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    @Test
    public void playNowFromTheTimelineQueuesTheStoryAudioAndPlaysIt() {
        TabContainerActivity tabs = startTabs();
        // The payload embeds the story, so the sheet's header shows the story's title.
        bridgeOf(tabs).playAudio("{\"url\":\"" + AUDIO + "\",\"duration\":1,\"story\":" + STORY + "}");
        tapInSheet(tabs, "City council approves a new riverside park", R.id.play_now);

        assertEquals(1, service.getMedia().size());
        AudioItem item = service.getCurrentAudioItem();
        assertEquals(AUDIO, item.getUrl());
        // The queued item takes the story's url as its link and the story's thumbnail as its
        // image.
        assertEquals("https://localhost:8443/feeds/latest/s1.html", item.getUserDefineUrl());
        assertEquals("https://localhost:8443/img/green.png", String.valueOf(item.getImageUri()));
        // The payload says duration 1, but the wait for 1000 needs the file itself to be fetched
        // and measured by the player.
        TestSupport.waitFor("the track to load from the server", () -> service.getCurrentDuration() == 1000);
        int state = sessionState();
        // No audio output under Robolectric: the player wants to play and is buffering, playing or past the end.
        assertTrue("state " + state, state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING
                || state == PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void addToQueueFromAnArticleQueuesItWithoutPlaying() throws Exception {
        TabContainerActivity tabs = startTabs();
        // As the page calls it: by name on the timeline's own bridge.
        Object bridge = bridgeOf(tabs);
        java.lang.reflect.Method viewArticle = bridge.getClass().getMethod("viewArticle", String.class);
        viewArticle.setAccessible(true);
        viewArticle.invoke(bridge, STORY);
        // viewArticle starts a ContentActivity, whose page has a bridge of its own.
        ContentActivity article = TestSupport.followStartedActivity(tabs, ContentActivity.class);
        // This payload carries no story, yet the item still gets the article's url as its link, as
        // checked below.
        bridgeOf(article).playAudio("{\"url\":\"" + AUDIO + "\",\"title\":\"Listen\",\"duration\":1}");
        tapInSheet(article, "Listen", R.id.add_to_queue);

        assertEquals(1, service.getMedia().size());
        assertEquals("https://localhost:8443/feeds/latest/s1.html", service.getCurrentAudioItem().getUserDefineUrl());
        // add_to_queue leaves playback paused instead of starting it.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
    }

    @Test
    public void playNextAndAddToQueuePlaceTracksAndRemovingTheLastStops() {
        service = TestSupport.bindAudioService();
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AudioItem a = track("a"), b = track("b"), c = track("c"), d = track("d");
        AudioPlayerService.addTracks(activity, new ArrayList<>(Arrays.asList(a)), false, false);
        AudioPlayerService.addTracks(activity, new ArrayList<>(Arrays.asList(b)), false, false);
        // Assertions show the third flag inserts after the current track: a, then b appended, then
        // c placed after a gives [a, c, b] with index 0 unchanged.
        AudioPlayerService.addTracks(activity, new ArrayList<>(Arrays.asList(c)), true, false);
        TestSupport.deliverStartedServices(service);
        assertEquals(Arrays.asList(a, c, b), service.getMedia());
        assertEquals(0, service.getCurrentIndex());

        // With both flags true, d goes after the current a, giving [a, d, c, b], and d becomes the
        // current track.
        AudioPlayerService.addTracks(activity, new ArrayList<>(Arrays.asList(d)), true, true);
        TestSupport.deliverStartedServices(service);
        assertEquals(Arrays.asList(a, d, c, b), service.getMedia());
        assertEquals(d, service.getCurrentAudioItem());

        service.remove(Arrays.asList(d));
        assertEquals(Arrays.asList(a, c, b), service.getMedia());
        // A copy is passed so remove is not handed the same list it changes.
        service.remove(new ArrayList<>(service.getMedia()));
        assertTrue(service.getMedia().isEmpty());
        assertNull(service.getCurrentAudioItem());
        // Emptying the queue resets the session to STATE_NONE and makes the service stop itself.
        assertEquals(PlaybackStateCompat.STATE_NONE, sessionState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static AudioItem track(String name) {
        // Each track is 60 long, and the query suffix keeps the names' URLs distinct.
        return new AudioItem(AUDIO + "?" + name, name, null, 60, "", null);
    }
}
