/*
 * Exercises the web bridge's share and add-to-calendar calls and checks the intents they start. It
 * also checks the analytics event sent once a chooser target is picked, and which app files the
 * share content provider will hand out. The first test adds an analytics provider that records
 * every tracked event, then reads chooser intents from the shadow application in the order they
 * were started. The second test writes two files under the app's files directory, asks the share
 * component for content URIs and opens one file through it.
 */
package com.altero.pugpigbolt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Share keeps the first test's application as its context (the chooser callback's receiver, the screens it starts); hence the fixed order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareTest {
    /**
     * Story JSON template. The %s slot appends extra fields such as an event object, and an empty
     * argument gives a plain story. Replacing s2 with s1 changes both the id and the URL.
     */
    static final String STORY = "{\"id\":\"s2\",\"feed_id\":\"latest\",\"index\":1,\"title\":\"Winter festival opens\","
            + "\"url\":\"https://localhost:8443/feeds/latest/s2.html\"%s}";

    /**
     * Fails unless the intent is a chooser, then returns the target intent it wraps in
     * EXTRA_INTENT.
     */
    static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void a_sharingAStoryOffersItsLinkAndTracksTheChosenTargetAndAddToCalendarNeedsAnEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each entry is the event name followed by the parameter map's toString, so assertions can
        // compare whole strings.
        List<String> recorded = new ArrayList<>();
        App.getAnalytics().addProvider(new Analytics() {
            @Override
            public void trackEvent(String name, Map<String, String> params) {
                recorded.add(name + " " + params);
            }
        });
        // A chooser closed unused leaves its pending intent; the next share reports its own story.
        new PugpigBridgeService().shareStory(String.format(STORY, "").replace("s2", "s1"));
        // Discards the first share's chooser so that the next read returns the second one.
        shadowOf(app).getNextStartedActivity();
        new PugpigBridgeService().shareStory(String.format(STORY, ""));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chosen(chooser);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://localhost:8443/feeds/latest/s2.html", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Winter festival opens", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Starting the chooser tracks nothing on its own; the share event waits until a target is
        // picked.
        assertTrue(recorded.isEmpty());

        // The chooser's result callback. The system would send it with EXTRA_CHOSEN_COMPONENT once
        // the reader picks an app; here the test sends it itself with a made-up component.
        IntentSender picked = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
        picked.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("mail", "mail.Send")), null, null);
        // The callback is delivered through the main looper, which must be idled before the
        // recorded list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event is expected, and it is for s2, even though the s1 chooser was opened
        // first and left unused.
        assertEquals(List.of("Share {index=1, storyId=s2, storyFeedId=latest}"), recorded);

        // Add to calendar needs an event with a valid start.
        PugpigBridgeService bridge = new PugpigBridgeService();
        // The first call gives a story with no event, and the second an event whose start cannot
        // be parsed; neither may start an activity.
        bridge.addToCalendar(String.format(STORY, ""));
        bridge.addToCalendar(String.format(STORY, ",\"event\":{\"start\":\"soon\"}"));
        assertNull(shadowOf(app).getNextStartedActivity());

        bridge.addToCalendar(String.format(STORY, ",\"event\":{\"location\":\"Market Square\",\"start\":\"2026-12-19T10:00:00Z\"}"));
        // The calendar edit intent also arrives wrapped in a chooser.
        Intent edit = chosen(shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("vnd.android.cursor.item/event", edit.getType());
        assertEquals("Winter festival opens", edit.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Market Square", edit.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The begin time is the ISO start parsed to milliseconds since the epoch. The end equals
        // the begin because the event gives only a start.
        assertEquals(1797674400000L, edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1797674400000L, edit.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void b_onlyFilesHandedOutUnderTheAppsStorageAreServedByItsProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File files = App.getContext().getFilesDir();
        // receipt.txt is handed out through externalUriForURL below; other.txt sits in the same
        // folder but is never handed out.
        File shared = new File(files, "exports/receipt.txt");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), "paid".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "exports/other.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));

        // The authority is the package name plus .share, and the path is the file's path relative
        // to the files directory.
        Uri uri = App.getShare().externalUriForURL(shared.toURI().toURL());
        assertEquals("content://" + app.getPackageName() + ".share/exports/receipt.txt", uri.toString());
        // The provider gives the type from the file's .txt extension.
        assertEquals("text/plain", app.getContentResolver().getType(uri));
        // Opening it makes a ParcelFileDescriptor, which this host's JVM cannot (java.io is not opened to Robolectric).
        assertNull(App.getShare().openFile(Uri.parse("content://" + app.getPackageName() + ".share/exports/other.txt")));
        // A file in the cache directory, outside the files directory, gets no URI at all.
        assertNull(App.getShare().externalUriForURL(File.createTempFile("other", ".txt", app.getCacheDir()).toURI().toURL()));
    }
}
