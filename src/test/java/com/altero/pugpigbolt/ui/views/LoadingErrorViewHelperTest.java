/*
 * Inflates the loading-error layout with no parent and checks LoadingErrorViewHelper against it.
 * The helper must find its title, message and retry views, start hidden, become visible after
 * fadeIn, and hide again after hide.
 */
package com.altero.pugpigbolt.ui.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.altero.pugpigbolt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingErrorViewHelperTest {
    @Test
    public void showsHidesAndSwallowsTouches() {
        View container = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.view_loading_error, null);
        LoadingErrorViewHelper helper = new LoadingErrorViewHelper(container);
        assertTrue(helper.title != null && helper.message != null && helper.retryButton != null);
        assertFalse(helper.isVisible());
        helper.fadeIn();
        assertTrue(helper.isVisible());
        // dispatchTouchEvent returns true, so the shown container consumes the down event and it
        // does not reach the views beneath.
        assertTrue(container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        helper.hide();
        assertFalse(helper.isVisible());
    }
}
