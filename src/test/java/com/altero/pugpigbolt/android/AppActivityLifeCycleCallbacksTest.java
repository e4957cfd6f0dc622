/*
 * Checks how the app tracks its foreground and topmost activity across pause and resume. An
 * ApplicationForegrounded broadcast fires only when the app comes back after a stay in the
 * background, and not when one screen replaces another. The counter counts those broadcasts.
 */
package com.altero.pugpigbolt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityLifeCycleCallbacksTest {
    /**
     * The 2.1 s of delayed work lets whatever waits two seconds run, and the extra idle then runs
     * anything it posted.
     */
    static void waitTwoSeconds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screensAreTrackedAndComingBackToTheAppSendsApplicationForegrounded() {
        // A one-element array lets the listener lambda change the count.
        int[] foregrounded = {0};
        AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.ApplicationForegrounded, data -> foregrounded[0]++);

        ActivityController<AnalyticsConsentActivity> first = Robolectric.buildActivity(AnalyticsConsentActivity.class).setup();
        assertSame(first.get(), App.foregroundActivity());
        assertSame(first.get(), App.topmostActivity());
        waitTwoSeconds();
        assertEquals(1, foregrounded[0]);

        // Moving from one screen to the next is no change of foreground.
        first.pause();
        // A paused screen stops being the foreground one but stays topmost until another screen
        // replaces it.
        assertNull(App.foregroundActivity());
        assertSame(first.get(), App.topmostActivity());
        ActivityController<AnalyticsConsentActivity> second = Robolectric.buildActivity(AnalyticsConsentActivity.class).setup();
        assertSame(second.get(), App.foregroundActivity());
        waitTwoSeconds();
        assertEquals(1, foregrounded[0]);

        second.pause();
        waitTwoSeconds();
        assertNull(App.foregroundActivity());
        second.resume();
        waitTwoSeconds();
        // Resuming after more than two seconds in the background counts as coming back.
        assertEquals(2, foregrounded[0]);
        assertSame(second.get(), App.foregroundActivity());
    }
}
