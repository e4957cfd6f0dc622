/*
 * Checks that reading time drives a single review request. A story screen records its time on
 * pause, and the test adds more time directly. Both thresholds are tried in turn: first enough
 * reading time too soon after install, then a backdated install with too little time, then enough.
 * RecordingReviews, put in place of the app's static review manager, lists each activity it
 * launched the flow on, so the test can check where it opened and how often.
 */
package com.altero.pugpigbolt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Debug build: the thresholds are 30 s read and 1 min since this version's first launch. There is no Play Store
 *  here, so Play's own fake review manager stands in for it. */
@RunWith(RobolectricTestRunner.class)
public class ReviewManagerTest {
    /**
     * Records the activity before delegating, so the fake's own flow still runs.
     */
    static class RecordingReviews extends FakeReviewManager {
        final List<Activity> launchedOn = new ArrayList<>();

        RecordingReviews(Context context) {
            super(context);
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
            launchedOn.add(activity);
            return super.launchReviewFlow(activity, info);
        }
    }

    static void addTime(long ms) {
        ReviewManager.addTimeInteracted(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeReadingPastBothThresholdsAsksForAReviewOnTheForegroundScreenOncePerVersion() throws Exception {
        RecordingReviews reviews = new RecordingReviews(App.getContext());
        // Reflection swaps the static field, so every later review request goes to the recorder.
        Field field = ReviewManager.class.getDeclaredField("reviewManager");
        field.setAccessible(true);
        field.set(null, reviews);
        String installed = "com.altero.bolt.versioninstalldate." + App.getVersionCode();
        String requested = "com.altero.bolt.reviewrequestedonversion." + App.getVersionCode();
        // The install time for this version must have been recorded less than a minute ago, which
        // keeps the one-minute threshold unmet at first.
        assertTrue(System.currentTimeMillis() - UserDefaults.settings.getLong(installed, 0) < 60000);
        TestSupport.bindAudioService();
        ActivityController<ContentActivity> reader = Robolectric.buildActivity(ContentActivity.class, new Intent(App.getContext(), ContentActivity.class)
                .putExtra(ContentActivity.JSON, "{\"id\":\"s1\",\"feed_id\":\"latest\",\"url\":\"https://localhost:8443/feeds/latest/s1.html\"}")
                .putExtra(ContentActivity.FEED_ID, "latest").putExtra(ContentActivity.SOURCE_SCREEN, "/t")).setup();
        // The 20 ms pause makes the time saved on pause measurably at least 20 ms.
        Thread.sleep(20);
        reader.pause();
        assertTrue(UserDefaults.settings.getLong("com.altero.bolt.reviewinteractiontime", 0) >= 20);
        reader.resume();
        Activity screen = reader.get();

        // 31 s passes the reading threshold, but the install is still too recent.
        addTime(31000);
        assertTrue("launched under a minute ago", reviews.launchedOn.isEmpty());

        ReviewManager.resetTimeInteracted();
        // The install time is backdated past one minute, and the reading time is cleared, so only
        // the reading threshold is left to meet.
        UserDefaults.settings.edit().putLong(installed, System.currentTimeMillis() - 61000).commit();
        addTime(20000);
        assertTrue("read for 20 s only", reviews.launchedOn.isEmpty());

        // 20 s plus 11 s makes 31 s, passing the 30 s threshold. The flow runs asynchronously, so
        // the test waits for the requested flag.
        addTime(11000);
        TestSupport.waitFor("review flow", () -> UserDefaults.settings.getBoolean(requested, false));
        assertEquals(List.of(screen), reviews.launchedOn);

        // The flag for this version stops a second request, however much more time is added.
        addTime(60000);
        assertEquals(1, reviews.launchedOn.size());
    }
}
