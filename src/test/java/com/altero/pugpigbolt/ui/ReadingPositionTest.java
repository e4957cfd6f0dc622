/*
 * Checks that reopening an edition with skipTimeline set resumes on the page last read.
 * openEdition is called directly on a new bridge, and the reader is built from the intent the
 * plain Activity records. The reader is moved from page e1 to e2 and closed, and a second
 * openEdition must start a reader whose story JSON names e2.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReadingPositionTest {
    /**
     * Opens the edition without downloading it and without showing its timeline first.
     */
    private static final String OPEN = "{\"editionId\":\"weekly-2026-12-14\",\"autoDownload\":false,\"skipTimeline\":true}";

    @Test
    public void reopeningAnEditionWithoutItsTimelineLandsOnTheLastPageRead() throws Exception {
        // The edition's feed must be in the catalogue before openEdition is called.
        TestSupport.waitFor("catalogue", () -> App.getCatalogFeed().getFeedByFeedIdSynchronously("weekly-2026-12-14") != null);
        ActivityController<Activity> storefront = Robolectric.buildActivity(Activity.class).setup();
        PugpigBridgeService bridge = new PugpigBridgeService();

        bridge.openEdition(OPEN);
        TestSupport.waitFor("reader", () -> shadowOf(storefront.get()).peekNextStartedActivity() != null);
        ActivityController<ContentActivity> reader = Robolectric.buildActivity(ContentActivity.class,
                shadowOf(storefront.get()).getNextStartedActivity()).setup();
        ContentActivityTest.waitPages(reader.get(), 2);
        assertEquals("e1", ContentActivityTest.current(reader.get()).getId());
        // Jumps to the second page without animation; the wait confirms the pager reports e2.
        ContentActivityTest.pager(reader.get()).setCurrentItem(1, false);
        TestSupport.waitFor("page e2", () -> "e2".equals(ContentActivityTest.current(reader.get()).getId()));

        reader.pause().stop().destroy();
        // The reader is destroyed and the storefront resumed, so the second start is read from the
        // storefront again.
        storefront.pause().resume();
        bridge.openEdition(OPEN);
        TestSupport.waitFor("reader again", () -> shadowOf(storefront.get()).peekNextStartedActivity() != null);
        Intent again = shadowOf(storefront.get()).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("e2", new JSONObject(again.getStringExtra("JSON")).getString("id"));
    }
}
