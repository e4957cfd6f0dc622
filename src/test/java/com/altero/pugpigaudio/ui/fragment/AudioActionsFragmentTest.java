/*
 * Checks the audio actions sheet offered for a story's audio: which actions appear for a given
 * link, what each one starts, and how tracks get queued. sheetFor passes a story and payload to
 * AudioUtil.handleAudioPayload and waits for the sheet by its tag. The service bound in setUp
 * receives queued tracks once the test delivers its started services. The last test builds a sheet
 * for two tracks directly and recreates the host activity.
 */
package com.altero.pugpigaudio.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.util.AudioUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioActionsFragmentTest {
    private static final String AUDIO = "https://localhost:8443/audio/s1.wav";
    private static final String LINK = "https://localhost:8443/feeds/latest/s1.html";

    private AudioPlayerService service;
    /**
     * The controller is kept so the last test can recreate the host.
     */
    private ActivityController<FragmentActivity> hostController;
    private FragmentActivity host;

    @Before
    public void setUp() {
        service = TestSupport.bindAudioService();
        hostController = Robolectric.buildActivity(FragmentActivity.class).setup();
        host = hostController.get();
    }

    /** Offers the story's audio as a page would and returns the shown sheet's view. */
    private View sheetFor(String storyUrl) throws Exception {
        Story story = new Story(new JSONObject().put("title", "Park").put("url", storyUrl));
        AudioUtil.handleAudioPayload(host, story, new JSONObject().put("url", AUDIO).put("duration", 90));
        DialogFragment[] sheet = new DialogFragment[1];
        TestSupport.waitFor("the sheet", () -> (sheet[0] = (DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("AudioActionsFragment")) != null && sheet[0].getView() != null);
        return sheet[0].requireView();
    }

    private static int shown(View sheet, int id) {
        return sheet.findViewById(id).getVisibility();
    }

    @Test
    public void goToParentOpensTheArticleShareSendsItsLinkAndGoToQueueOpensThePlayer() throws Exception {
        View sheet = sheetFor(LINK);
        assertEquals(View.VISIBLE, shown(sheet, R.id.header_container));
        sheet.findViewById(R.id.go_to_parent).performClick();
        // getNextStartedActivity removes the intent it returns, so later checks see only newer
        // intents.
        Intent article = shadowOf(host).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(LINK, article.getStringExtra("DEEP_LINK"));

        // A fresh sheet is offered before each action.
        sheetFor(LINK).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share starts a chooser wrapping an intent whose EXTRA_TEXT is the story link.
        assertEquals(LINK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        sheetFor(LINK).findViewById(R.id.go_to_queue).performClick();
        TestSupport.followStartedActivity(host, AudioPlayerActivity.class);
        // go_to_queue only opens the player and queues nothing.
        assertEquals(0, service.getMedia().size());
    }

    @Test
    public void parentAndShareNeedALinkAndShareNeedsAWebLinkOffTheLocalServer() throws Exception {
        // An empty link hides both go_to_parent and share.
        View sheet = sheetFor("");
        assertEquals(View.GONE, shown(sheet, R.id.go_to_parent));
        assertEquals(View.GONE, shown(sheet, R.id.share));
        // This play_next intent is not delivered until later, so the single delivery below applies
        // it together with the second one.
        sheet.findViewById(R.id.play_next).performClick();

        // A link on App.getNoxyBaseUrl() keeps go_to_parent but hides share.
        sheet = sheetFor(App.getNoxyBaseUrl() + "feeds/latest/s1.html");
        assertEquals(View.VISIBLE, shown(sheet, R.id.go_to_parent));
        assertEquals(View.GONE, shown(sheet, R.id.share));
        sheet.findViewById(R.id.play_next).performClick();
        TestSupport.deliverStartedServices(service);
        // Two play_next taps and one delivery give a queue of 2.
        assertEquals(2, service.getMedia().size());
    }

    @Test
    public void aSheetForSeveralTracksHasNoHeaderAndQueuesThemAllAfterARotationToo() {
        AudioItem a = new AudioItem(AUDIO + "?a", "A", null, 60, LINK, null);
        AudioItem b = new AudioItem(AUDIO + "?b", "B", null, 60, LINK, null);
        AudioActionsFragment.create(new ArrayList<>(Arrays.asList(a, b))).show(host.getSupportFragmentManager(), "AudioActionsFragment");
        // Idling the main looper commits the show before the host is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        // Rotating makes the sheet again through its default constructor.
        host = hostController.recreate().get();
        // The restored sheet is looked up again, this time in the new host's fragment manager.
        DialogFragment sheet = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("AudioActionsFragment");
        TestSupport.waitFor("the sheet", () -> sheet.getView() != null);
        // A sheet for several tracks hides the header, parent and share, even after being rebuilt.
        assertEquals(View.GONE, shown(sheet.requireView(), R.id.header_container));
        assertEquals(View.GONE, shown(sheet.requireView(), R.id.go_to_parent));
        assertEquals(View.GONE, shown(sheet.requireView(), R.id.share));
        sheet.requireView().findViewById(R.id.add_to_queue).performClick();
        TestSupport.deliverStartedServices(service);
        // Comparing URLs keeps the check independent of whether the restored items are the same
        // objects; both tracks are queued in their original order.
        assertEquals(Arrays.asList(a.getUrl(), b.getUrl()), service.getMedia().stream().map(AudioItem::getUrl).collect(Collectors.toList()));
    }
}
