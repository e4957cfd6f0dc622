/*
 * Checks the audio player screen's queue list against the audio service's queue. Before each test
 * the service is bound, a plain host activity is built and three tracks are added. add sends
 * tracks through the static addTracks call, then calls deliverStartedServices so the bound service
 * receives them. openPlayer starts the player from the host and waits until the queue list has
 * three rows. Position 0 is a header counting the tracks up next, and each later row is one track
 * after the current one.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.TimeUtils;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The 900dp height leaves room for every queue row. row() dereferences
 * findViewHolderForAdapterPosition, which gives null for a row that isn't laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class AudioPlayerActivityTest {
    private static final String AUDIO = "https://localhost:8443/audio/s1.wav";

    private final AudioItem a = new AudioItem(AUDIO + "?a", "First", "One", 30, "", null);
    private final AudioItem b = new AudioItem(AUDIO + "?b", "Second", null, 120, "", null);
    /**
     * A duration of -1 is left out of the header's total time.
     */
    private final AudioItem c = new AudioItem(AUDIO + "?c", "Third", null, -1, "", null);
    /**
     * Not queued before each test; the remove test adds it.
     */
    private final AudioItem d = new AudioItem(AUDIO + "?d", "Fourth", null, 60, "", null);
    private AudioPlayerService service;
    private FragmentActivity host;

    @Before
    public void queueThreeTracks() {
        service = TestSupport.bindAudioService();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        add(new ArrayList<>(Arrays.asList(a, b, c)));
    }

    private void add(ArrayList<AudioItem> items) {
        AudioPlayerService.addTracks(host, items, false, false);
        TestSupport.deliverStartedServices(service);
    }

    private AudioPlayerActivity openPlayer() {
        AudioPlayerActivity.start(host);
        AudioPlayerActivity player = TestSupport.followStartedActivity(host, AudioPlayerActivity.class);
        // Three rows is the header plus two tracks up next; in the remove test, adding d brings
        // the count back to three.
        TestSupport.waitFor("the queue list", () -> queueList(player).getChildCount() == 3);
        return player;
    }

    private static RecyclerView queueList(AudioPlayerActivity player) {
        return player.findViewById(R.id.audio_player_queue);
    }

    private static View row(AudioPlayerActivity player, int position) {
        // Position 0 is the header; positions 1 onward are the tracks after the current one.
        return queueList(player).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsTheCurrentTrackAndAHeaderCountingTheTracksUpNext() {
        AudioPlayerActivity player = openPlayer();
        assertEquals("First", ((TextView) player.findViewById(R.id.audio_player_title)).getText().toString());
        assertEquals("One", ((TextView) player.findViewById(R.id.audio_player_subtitle)).getText().toString());
        // Up next: b (120 s) and c (no duration, left out of the total).
        assertEquals("2 tracks · " + TimeUtils.INSTANCE.getReadableAbbreviatedTime(120, TimeUnit.SECONDS),
                ((TextView) row(player, 0).findViewById(R.id.subtitle)).getText().toString());
        // Row 1 is b, the first track after the current one.
        assertEquals("Second", ((TextView) row(player, 1).findViewById(R.id.audio_queue_item_title)).getText().toString());
    }

    @Test
    public void removeDropsOneTrackAndClearAllKeepsOnlyTheCurrentOne() {
        AudioPlayerActivity player = openPlayer();
        // Row 1 is b, so b leaves the queue and a and c remain.
        row(player, 1).findViewById(R.id.audio_queue_item_remove).performClick();
        assertEquals(Arrays.asList(a, c), service.getMedia());

        // With b removed, up next holds only c. Adding d makes two again, so openPlayer's wait for
        // three rows can pass.
        add(new ArrayList<>(Arrays.asList(d)));
        AudioPlayerActivity again = openPlayer();
        // Clear all sits in the header and drops every queued track but the current one.
        row(again, 0).findViewById(R.id.clear_all_button).performClick();
        assertEquals(Arrays.asList(a), service.getMedia());
    }
}
