/*
 * Drives the real audio service and player screen under Robolectric. The test queues two tracks,
 * opens the player, and turns offline mode on from the queue header. It then watches the player
 * cache's byte counts as a track is added and removed, and finally turns the mode off. Cache state
 * is read through the shared AudioPlayerCache singleton, which the service also writes.
 */
package com.altero.pugpigaudio.domain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.google.android.exoplayer2.C;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Offline audio: the queue header's toggle, downloads into the player's cache and their removal. */
@RunWith(RobolectricTestRunner.class)
public class AudioDownloadManagerTest {
    private static final String AUDIO = "https://localhost:8443/audio/s1.wav";

    private static long cachedBytes(AudioItem item) {
        // The cache is keyed by the item's URL. Position 0 with LENGTH_UNSET counts cached bytes
        // from the start onward, so zero means nothing is stored for that URL.
        return AudioPlayerCache.INSTANCE.getCache().getCachedBytes(item.getUrl(), 0, C.LENGTH_UNSET);
    }

    @Test
    public void offlineToggleDownloadsTheQueueAndNewTracksAndRemovedTracksLoseTheirCopy() {
        AudioPlayerService service = TestSupport.bindAudioService();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The device's part: the network is validated, as the downloads require.
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        // The query suffixes give each item its own URL and cache key while they all fetch the
        // same file.
        AudioItem a = new AudioItem(AUDIO + "?a", "A", null, 1, "", null);
        AudioItem b = new AudioItem(AUDIO + "?b", "B", null, 1, "", null);
        AudioItem d = new AudioItem(AUDIO + "?d", "D", null, 1, "", null);
        AudioPlayerService.addTracks(host, new ArrayList<>(Arrays.asList(a, b)), false, false);
        // addTracks only sends a start intent; the service acts on it once the test delivers it
        // here.
        TestSupport.deliverStartedServices(service);
        AudioPlayerActivity.start(host);
        AudioPlayerActivity player = TestSupport.followStartedActivity(host, AudioPlayerActivity.class);
        RecyclerView queue = player.findViewById(R.id.audio_player_queue);
        // Adapter position 0 is the header holding the toggle, and it is laid out later, hence the
        // wait.
        TestSupport.waitFor("the queue header", () -> queue.findViewHolderForAdapterPosition(0) != null);
        View header = queue.findViewHolderForAdapterPosition(0).itemView;

        header.findViewById(R.id.download_toggle).performClick();
        // One click both sets the stored offline flag and swaps the header icon to the check.
        assertTrue(AudioPlayerCache.getAvailableOfflineEnabled());
        assertTrue(header.findViewById(R.id.check_icon).getVisibility() == View.VISIBLE);
        TestSupport.waitFor("b downloaded", () -> cachedBytes(b) > 0);

        // d is added after the toggle, so its download shows that the mode also covers newly
        // queued tracks.
        AudioPlayerService.addTracks(host, new ArrayList<>(Arrays.asList(d)), false, false);
        TestSupport.deliverStartedServices(service);
        TestSupport.waitFor("d downloaded", () -> cachedBytes(d) > 0);
        // Removing d from the queue must also clear its cached bytes.
        service.remove(Arrays.asList(d));
        TestSupport.waitFor("d's copy removed", () -> cachedBytes(d) == 0);

        header.findViewById(R.id.download_toggle).performClick();
        // The second click clears the flag and brings back the download icon.
        assertFalse(AudioPlayerCache.getAvailableOfflineEnabled());
        assertTrue(header.findViewById(R.id.download_icon).getVisibility() == View.VISIBLE);
    }
}
