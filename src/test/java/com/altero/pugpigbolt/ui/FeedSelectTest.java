/*
 * Checks that choosing timeline sets, through the set chooser or onboarding, changes which feeds
 * the tab bar shows. Each chooser is opened by a deep link, its options are tapped by index, and
 * it is confirmed with its next button and torn down. The tab tags are then compared as one
 * space-separated string.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.google.android.material.tabs.TabLayout;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeedSelectTest {
    /**
     * Joins the tab tags in order with single spaces, for example "latest world".
     */
    private static String feeds(TabLayout tabs) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.append(i > 0 ? " " : "").append(tabs.getTabAt(i).getTag());
        }
        return shown.toString();
    }

    /** Opens the chooser a link names, taps the options in turn, confirms and leaves it. */
    private static <T extends Activity> LinearLayout choose(Activity from, String link, Class<T> screen, String button, int... taps) {
        assertTrue(App.handleDeepLink(from, Uri.parse("https://localhost:8443" + link), false));
        ActivityController<T> chooser = Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup();
        LinearLayout options = chooser.get().findViewById(R.id.option_container);
        for (int tap : taps) {
            options.getChildAt(tap).performClick();
        }
        Button next = chooser.get().findViewById(R.id.onboarding_nextbutton);
        assertEquals(button, next.getText().toString());
        next.performClick();
        // Confirming must finish the chooser; the option views are still returned after it is
        // destroyed so callers can inspect their state.
        assertTrue(chooser.get().isFinishing());
        chooser.pause().stop().destroy();
        return options;
    }

    @Test
    public void timelineSetAndOnboardingChoicesChangeTheFeedsTheTimelinesShow() {
        TestSupport.bindAudioService();
        TabContainerActivity tabs = TestSupport.followStartedActivity(Robolectric.buildActivity(LauncherActivity.class).setup().get(), TabContainerActivity.class);
        // Waits until the tabs show the starting feeds, latest then world.
        TestSupport.waitFor("the news feeds", () -> tabs.findViewById(R.id.tabbar) != null && feeds(tabs.findViewById(R.id.tabbar)).equals("latest world"));

        // Multiple selection: each tap toggles its own option.
        LinearLayout options = choose(tabs, "/c/timelineset/topics", FeedSelectActivity.class, "Done", 1, 0, 0);
        assertEquals("News", ((Button) options.getChildAt(0)).getText().toString());
        assertFalse(options.getChildAt(0).isSelected());
        assertEquals(Set.of("sport"), App.getTimelineSets());
        // Without the news set, the world tab goes away while latest stays.
        TestSupport.waitFor("world gone", () -> feeds(tabs.findViewById(R.id.tabbar)).equals("latest"));

        // Onboarding taps 0 then 1, which leave only news chosen, and Finish brings the world tab
        // back.
        choose(tabs, "/c/onboarding", OnboardingActivity.class, "Finish", 0, 1);
        assertEquals(Set.of("news"), App.getTimelineSets());
        TestSupport.waitFor("world back", () -> feeds(tabs.findViewById(R.id.tabbar)).equals("latest world"));
    }
}
