/*
 * Checks the mini player in the tab container. It stays hidden until a track plays, then shows the
 * track's title and gives a one-time hint. A tap opens the full player, and a swipe and dismiss
 * hide it until a track is played again. Each test binds the service and launches from the
 * launcher intent into the tabs. playNow queues, plays and delivers a track, and mini gets the
 * fragment's root view as the motion layout. App.getAudioPreferences holds whether the player has
 * been shown and whether to show it.
 */
package com.altero.pugpigaudio.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.views.MiniPlayerMotionLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniAudioPlayerFragmentTest {
    private AudioPlayerService service;
    private TabContainerActivity tabs;

    @Before
    public void startTabs() {
        service = TestSupport.bindAudioService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        tabs = TestSupport.followStartedActivity(launcher, TabContainerActivity.class);
    }

    /**
     * Items are keyed by title, so playing the same title twice reuses one AudioItem and its URL.
     */
    private final Map<String, AudioItem> items = new HashMap<>();

    private void playNow(String title) {
        AudioItem item = items.computeIfAbsent(title, t -> new AudioItem("https://localhost:8443/audio/s1.wav?" + t, t, null, 1, "", null));
        // Both flags true put the track after the current one and make it current.
        AudioPlayerService.addTracks(tabs, new ArrayList<>(Arrays.asList(item)), true, true);
        TestSupport.deliverStartedServices(service);
    }

    private MiniPlayerMotionLayout mini() {
        return (MiniPlayerMotionLayout) tabs.getSupportFragmentManager().findFragmentById(R.id.mini_audio_player).requireView();
    }

    private void waitShown(String title) {
        // contentEquals is used because getText returns a CharSequence, not a String.
        TestSupport.waitFor("the mini player showing " + title, () -> mini().getVisibility() == View.VISIBLE
                && title.contentEquals(((TextView) mini().findViewById(R.id.title)).getText()));
    }

    /** Robolectric's media controller passes no commands to the session: the session gets the dismiss button's stop here. */
    private void stopAsTheMediaControllerWould() throws Exception {
        // Reads the session's private implementation and, through its getCallback, reaches the
        // callback the service registered, so onStop can be called on it directly. This depends on
        // the support library's private field name.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Method callback = impl.get(service.getMediaSession()).getClass().getMethod("getCallback");
        callback.setAccessible(true);
        ((MediaSessionCompat.Callback) callback.invoke(impl.get(service.getMediaSession()))).onStop();
    }

    @Test
    public void showsThePlayingTrackOnceAndATapOpensTheFullPlayer() {
        // On a fresh start the player has not been shown yet, and after idling it stays GONE while
        // nothing plays.
        assertFalse(App.getAudioPreferences().hasShownMiniPlayer());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, mini().getVisibility());

        playNow("Listen");
        waitShown("Listen");
        // The first show is recorded at once.
        assertTrue(App.getAudioPreferences().hasShownMiniPlayer());
        // Playing: pause (or the buffering spinner) shows, and rewind is on.
        assertEquals(View.INVISIBLE, mini().findViewById(R.id.play).getVisibility());
        assertTrue(mini().findViewById(R.id.skip_behind).isEnabled());
        // The first-show hint slides the player open and back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds the progress is back near 0 (within 0.01), which means the hint slid
        // the player back.
        assertEquals(0f, mini().getProgress(), 0.01f);

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, not a swipe.
        mini().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mini().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        TestSupport.followStartedActivity(tabs, AudioPlayerActivity.class);
    }

    @Test
    public void swipeAndDismissHidesItUntilATrackIsPlayedAgain() throws Exception {
        playNow("Listen");
        waitShown("Listen");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // In the start state the dismiss button is covered and not clickable.
        assertFalse(mini().findViewById(R.id.dismiss).isClickable());

        // The swipe ends at the end state, which uncovers the dismiss button.
        // MotionLayout moves while it draws: draw until it rests at the end.
        mini().transitionToEnd();
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        TestSupport.waitFor("the dismiss button", () -> {
            mini().draw(canvas);
            return mini().findViewById(R.id.dismiss).isClickable();
        });
        mini().findViewById(R.id.dismiss).performClick();
        // The click alone does not reach the session under Robolectric, so the stop is sent by
        // hand.
        stopAsTheMediaControllerWould();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, mini().getVisibility());
        // After dismissal both the view and the stored preference say the mini player should not
        // show.
        assertFalse(App.getAudioPreferences().showMiniPlayer());

        // Playing a track again brings the mini player back despite the dismissal.
        playNow("Listen");
        waitShown("Listen");
    }
}
