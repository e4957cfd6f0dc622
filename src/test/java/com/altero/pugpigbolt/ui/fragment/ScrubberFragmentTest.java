/*
 * Robolectric tests of the page navigator opened from a content reader. Each test opens a reader
 * on a feed's first story and waits for its pages. It then opens the navigator through the menu
 * item and lays out the navigator's page list to reach its row views. The checks cover section
 * buttons, row selection, page-number labels, the jump to a chosen story and the analytics events
 * recorded. Both helpers are static, and item() needs openNavigator() to have run first because it
 * reads the fragment's view.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.ui.ContentActivityTest.current;
import static com.altero.pugpigbolt.ui.ContentActivityTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ContentActivityTest;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScrubberFragmentTest {

    /**
     * Selects the navigator menu item as a tap would. It then drains the main looper so the
     * fragment transaction is committed before the fragment is looked up by its "scrubber" tag.
     */
    static ScrubberFragment openNavigator(ContentActivity reader) {
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.scrubber_navigator));
        shadowOf(Looper.getMainLooper()).idle();
        return (ScrubberFragment) reader.getSupportFragmentManager().findFragmentByTag("scrubber");
    }

    /**
     * Returns the view bound to one adapter position. The list is measured and laid out at a fixed
     * 4000 by 400 pixel size so its rows are bound before the lookup.
     * findViewHolderForAdapterPosition gives null for a position that was not laid out, so such a
     * position fails here.
     */
    static View item(ScrubberFragment scrubber, int position) {
        RecyclerView list = scrubber.getView().findViewById(R.id.page_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void navigatorShowsPagesAndSectionsAndJumpsToTheChosenStory() {
        // Recording starts before the reader opens so the ScrubberOpen event is captured in the
        // shared events list.
        ContentActivityTest.recordAnalytics();
        ContentActivity reader = ContentActivityTest.open(ContentActivityTest.stories("latest").get(0), "latest", false);
        ContentActivityTest.waitPages(reader, 4);
        ScrubberFragment scrubber = openNavigator(reader);
        // Passing events.toString() as the message prints every recorded event if the check fails.
        assertTrue(events.toString(), events.contains("ScrubberOpen null"));
        LinearLayout sections = scrubber.getView().findViewById(R.id.sections_view);
        // Two section buttons are expected, the second titled "Reports". The first row starts
        // selected because the reader opened on the feed's first story.
        assertEquals(2, sections.getChildCount());
        assertTrue(((Button) sections.getChildAt(1)).getText().toString().equalsIgnoreCase("Reports"));
        assertTrue(item(scrubber, 0).isSelected());

        // Tapping the second section must select it alone, and the row at position 3 shows the
        // label "4", so page labels count from one.
        sections.getChildAt(1).performClick();
        assertTrue(sections.getChildAt(1).isSelected() && !sections.getChildAt(0).isSelected());
        assertEquals("4", ((TextView) item(scrubber, 3).findViewById(R.id.title_label)).getText().toString());

        item(scrubber, 3).performClick();
        // Advances the main looper clock by 300 ms so work the click posted with a delay runs
        // before the current story and the close event are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("s4", current(reader).getId());
        assertTrue(events.toString(), events.contains("ScrubberItemSelected s4"));
        assertTrue(events.toString(), events.contains("ScrubberClose null"));
    }

    @Test
    public void pagesThatSkipTheirNumberShowNone() {
        // Uses the print-2026-12 feed, whose fourth page is expected to carry no page number.
        ContentActivity reader = ContentActivityTest.open(ContentActivityTest.stories("print-2026-12").get(0), "print-2026-12", false);
        ContentActivityTest.waitPages(reader, 4);
        ScrubberFragment scrubber = openNavigator(reader);
        // The third row shows its number, while the fourth row's label is INVISIBLE rather than
        // showing a value.
        assertEquals(View.VISIBLE, item(scrubber, 2).findViewById(R.id.title_label).getVisibility());
        assertEquals(View.INVISIBLE, item(scrubber, 3).findViewById(R.id.title_label).getVisibility());

        // A list that has emptied shows no pages.
        scrubber.setItems(new ArrayList<>(), 0);
        // Replacing the items with an empty list and index 0 must leave the adapter with no rows.
        assertEquals(0, ((RecyclerView) scrubber.getView().findViewById(R.id.page_recyclerview)).getAdapter().getItemCount());
    }
}
