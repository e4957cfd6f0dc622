/*
 * Robolectric tests of the print PDF reader, opened through ContentActivityTest's helpers. They
 * cover double-tap zoom with a hi-res overlay that hides while panning and is redrawn afterwards,
 * landscape two-page spreads, saving both pages of a spread, hotspot taps, and Back and Up across
 * an alternate. tap drives a ZoomableImageView through its private tap callback. touch, doubleTap
 * and pan send synthetic MotionEvents. Each test waits for its pages and drawables before
 * asserting.
 */
package com.altero.pugpigbolt.ui.views;

import static com.altero.pugpigbolt.ui.ContentActivityTest.adapter;
import static com.altero.pugpigbolt.ui.ContentActivityTest.current;
import static com.altero.pugpigbolt.ui.ContentActivityTest.pager;
import static com.altero.pugpigbolt.ui.ContentActivityTest.waitPages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ContentActivityTest;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** PdfRenderer has no native library under Robolectric: pages come out blank, the app's layout, spreads and hotspots are tested. */
@RunWith(RobolectricTestRunner.class)
public class ContentPdfLayoutTest {

    /**
     * Runs the view's private onTapped callback directly with the given point, skipping gesture
     * detection. It then advances the main looper 300 ms so any work the tap posted has run.
     */
    @SuppressWarnings("unchecked")
    static void tap(ZoomableImageView image, float x, float y) throws ReflectiveOperationException {
        Field onTapped = ZoomableImageView.class.getDeclaredField("onTapped");
        onTapped.setAccessible(true);
        ((IRunnableWith<PointF>) onTapped.get(image)).run(new PointF(x, y));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * downTime is the current uptime and eventTime is at ms later, so at orders only the event
     * times within a gesture. obtain takes the event from a pool, so it is recycled after
     * dispatch.
     */
    static void touch(ZoomableImageView image, int action, long at, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now + at, action, x, y, 0);
        image.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Two down/up pairs 50 ms long, with the second down 100 ms after the first up, well inside
     * Android's standard 300 ms double-tap timeout.
     */
    static void doubleTap(ZoomableImageView image, float x, float y) {
        touch(image, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(image, MotionEvent.ACTION_UP, 50, x, y);
        touch(image, MotionEvent.ACTION_DOWN, 150, x, y);
        touch(image, MotionEvent.ACTION_UP, 200, x, y);
    }

    /**
     * A 20 px drag to the left starting at at and lasting 100 ms, with the move halfway through.
     */
    static void pan(ZoomableImageView image, long at, float x, float y) {
        touch(image, MotionEvent.ACTION_DOWN, at, x, y);
        touch(image, MotionEvent.ACTION_MOVE, at + 50, x - 20, y);
        touch(image, MotionEvent.ACTION_UP, at + 100, x - 20, y);
    }

    @Test
    public void doubleTapZoomsWithAHiResOverlayThatPanningHidesAndRedraws() throws InterruptedException {
        ContentActivity reader = ContentActivityTest.open(ContentActivityTest.stories("print-2026-12").get(0), "print-2026-12", false);
        waitPages(reader, 4);
        ZoomableImageView image = adapter(reader).getFragment(0).getView().findViewById(R.id.imageview);
        ImageView overlay = ((View) image.getParent()).findViewById(R.id.overlayview);
        TestSupport.waitFor("page drawn", () -> image.getDrawable() != null);
        // fit is the resting scale. A double tap must zoom to 2.5 times it; for example, 0.4
        // becomes 1.0.
        float fit = image.currentScale();
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;

        doubleTap(image, x, y);
        assertEquals(fit * 2.5f, image.currentScale(), 0.001f);
        TestSupport.waitFor("hi-res overlay", () -> overlay.getVisibility() == View.VISIBLE);
        Bitmap hiRes = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
        // The overlay bitmap is as wide as the overlay view, so it is drawn at the view's own
        // resolution.
        assertEquals(overlay.getWidth(), hiRes.getWidth());

        float before = image.currentTranslation().x;
        // A 100 px move to the left shifts the translation by -100, within half a pixel, and hides
        // the overlay while the finger is down. The overlay returns only after the up event.
        touch(image, MotionEvent.ACTION_DOWN, 1000, x, y);
        touch(image, MotionEvent.ACTION_MOVE, 1050, x - 100, y);
        assertEquals(before - 100, image.currentTranslation().x, 0.5f);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        touch(image, MotionEvent.ACTION_UP, 1100, x - 100, y);
        TestSupport.waitFor("overlay redrawn", () -> overlay.getVisibility() == View.VISIBLE);

        // A pass that fails (the overlay has no size yet) leaves later passes free to draw.
        int width = overlay.getWidth(), height = overlay.getHeight();
        // With a zero size, the next redraw pass cannot draw. The sleep lets that pass end before
        // the size is restored, and the following pan must still bring the overlay back.
        overlay.layout(0, 0, 0, 0);
        pan(image, 2000, x, y);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        Thread.sleep(500);
        overlay.layout(0, 0, width, height);
        pan(image, 3000, x, y);
        TestSupport.waitFor("overlay drawn after a failed pass", () -> overlay.getVisibility() == View.VISIBLE);

        doubleTap(image, x, y);
        // A second double tap returns to the fit scale.
        assertEquals(fit, image.currentScale(), 0.001f);
    }

    @Test
    public void landscapeSpreadSavesBothPagesAndItsHotspotAndAlternateCrossPartitionsWithBackAndUp() throws Exception {
        // "+land" switches the configuration to landscape for the rest of the test, where the
        // reader pairs pages into spreads.
        RuntimeEnvironment.setQualifiers("+land");
        List<Story> print = ContentActivityTest.stories("print-2026-12");
        ContentActivity reader = ContentActivityTest.open(print.get(1), "print-2026-12", false);
        waitPages(reader, 3);
        assertEquals(1, pager(reader).getCurrentItem());
        ZoomableImageView image = adapter(reader).getFragment(1).getView().findViewById(R.id.imageview);
        TestSupport.waitFor("spread drawn", () -> image.getDrawable() != null);
        // Each page is half the screen width, so the spread bitmap is two of them; for example, a
        // 1280 px screen gives 640 per page and a 1280 px bitmap.
        int pageWidth = (int) (App.getDevice().getScreenWidth() * 0.5f);
        assertEquals(pageWidth * 2, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Saving on a spread saves both pages, in order, with their left and right affinity.
        // menu_saved then removes both again.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        JSONArray saved = StoryManager.getMarkedUpSavedStories();
        assertEquals(2, saved.length());
        assertEquals("page2 left", saved.getJSONObject(0).getString("id") + " " + saved.getJSONObject(0).getString("spread_affinity"));
        assertEquals("page3 right", saved.getJSONObject(1).getString("id") + " " + saved.getJSONObject(1).getString("spread_affinity"));
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_saved));
        assertEquals(0, StoryManager.getMarkedUpSavedStories().length());

        // A tap at (0.25, 0.5) keeps the reader on page2, while (0.25, 0.75) hits the hotspot and
        // opens the story. The story has a single page, and Back returns to the three-page spread.
        tap(image, 0.25f, 0.5f);
        assertEquals("page2", current(reader).getId());
        tap(image, 0.25f, 0.75f);
        TestSupport.waitFor("hotspot story", () -> "story".equals(current(reader).getId()));
        waitPages(reader, 1);
        reader.onBackPressed();
        assertEquals("page2", current(reader).getId());
        waitPages(reader, 3);

        // The alternate button switches to the story. The first Up returns to page2 without
        // finishing the activity, and the second Up finishes it.
        reader.findViewById(R.id.alternate_button).performClick();
        assertEquals("story", current(reader).getId());
        reader.onSupportNavigateUp();
        assertEquals("page2", current(reader).getId());
        assertFalse(reader.isFinishing());
        reader.onSupportNavigateUp();
        assertTrue(reader.isFinishing());
    }
}
