/*
 * Checks that reordering and hiding in the feed list editor are saved when the screen pauses, and
 * then shape the news group the catalogue returns. This includes feeds hidden while a timeline set
 * was chosen. Results are read by polling the catalogue's synchronous state until its fold yields
 * feed ids.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // App keeps the first test's preferences
public class EditTimelinesActivityTest {
    @Test
    public void savedOrderAndHiddenFeedsApplyToTheTimelineGroup() {
        ActivityController<EditTimelinesActivity> controller = Robolectric.buildActivity(EditTimelinesActivity.class).setup();
        LinearLayout rows = controller.get().findViewById(R.id.list_screen_items);
        // The news group starts with three rows, Latest first.
        TestSupport.waitFor("feeds", () -> rows.getChildCount() == 3);
        assertEquals("Latest", ((CheckBox) rows.getChildAt(0).findViewById(R.id.edit_timeline_feed)).getText().toString());
        // Moving the first row down swaps it with the second, and unchecking the third hides that
        // feed; pause saves both, giving world then latest.
        rows.getChildAt(0).findViewById(R.id.edit_timeline_down).performClick();
        ((CheckBox) rows.getChildAt(2).findViewById(R.id.edit_timeline_feed)).setChecked(false);
        controller.pause();

        assertEquals(List.of("world", "latest"), FeedReference.orderedFeedIdsFromSettings("news"));
        List<String> shown = new ArrayList<>();
        // On success the fold adds the ids and returns whether any were added, while failure
        // returns false, so polling goes on until a non-empty list arrives.
        TestSupport.waitFor("ordered feeds", () -> App.getCatalogFeed().getSynchronousState().filteredByAuthorisedOrderedFeedsForGroup("news")
                .fold(feeds -> shown.addAll(feeds.stream().map(feed -> feed.identifier).collect(Collectors.toList())), failure -> false));
        assertEquals(List.of("world", "latest"), shown);
    }

    @Test
    public void timelineSetHidingFeedsWhileEditingKeepsThemForWhenTheSetIsChosenAgain() {
        BoltConfig.TimelineSet topics = App.getConfig().timelineSets.get("topics");
        // With the topics set narrowed to sport, the editor shows two rows.
        topics.setSelected(Set.of("sport"));
        ActivityController<EditTimelinesActivity> controller = Robolectric.buildActivity(EditTimelinesActivity.class).setup();
        LinearLayout rows = controller.get().findViewById(R.id.list_screen_items);
        TestSupport.waitFor("feeds", () -> rows.getChildCount() == 2);
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.edit_timeline_feed)).setChecked(true);
        rows.getChildAt(0).findViewById(R.id.edit_timeline_down).performClick();
        controller.pause();

        // Clearing the selection must bring back all three feeds in the order saved while sport
        // was chosen.
        topics.setSelected(Set.of());
        List<String> shown = new ArrayList<>();
        TestSupport.waitFor("ordered feeds", () -> {
            // Cleared on each poll so repeated attempts don't pile up ids; size 3 is required
            // because a list from the earlier state can be shorter.
            shown.clear();
            return App.getCatalogFeed().getSynchronousState().filteredByAuthorisedOrderedFeedsForGroup("news")
                    .fold(feeds -> shown.addAll(feeds.stream().map(feed -> feed.identifier).collect(Collectors.toList())), failure -> false)
                    && shown.size() == 3;
        });
        assertEquals(List.of("sport", "latest", "world"), shown);
    }
}
