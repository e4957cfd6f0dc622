package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alone in its JVM: the app shares and adds to the calendar through the context App was set up with. */
@RunWith(RobolectricTestRunner.class)
public class TimelineShareTest {
    @Test
    public void shareAndAddToCalendarStartTheirChoosers() throws Exception {
        TimelineBridgeTest page = new TimelineBridgeTest();
        page.open();
        page.bridge.shareStory(page.story(0).toString());
        Intent share = TimelineBridgeTest.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(page.story(0).getString("share_url"), share.getStringExtra(Intent.EXTRA_TEXT));
        page.bridge.addToCalendar(page.story(1).toString());
        Intent event = TimelineBridgeTest.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Winter festival", event.getStringExtra("title"));
    }
}
