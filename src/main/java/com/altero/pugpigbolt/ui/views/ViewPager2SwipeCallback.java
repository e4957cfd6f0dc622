package com.altero.pugpigbolt.ui.views;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Page change callback that tells user swipes apart from programmatic page changes and reports
 * which page became visible or hidden.
 */
public abstract class ViewPager2SwipeCallback extends ViewPager2.OnPageChangeCallback {
    private int currentPosition = -1;
    private boolean isDragging = false;

    public abstract void onPageSwipeLeft(int from, int to);

    public abstract void onPageSwipeRight(int from, int to);

    public void onPageVisibilityChange(int position, boolean isVisible) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
            isDragging = true;
        } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
            isDragging = false;
        }
    }

    @Override
    public void onPageSelected(int position) {
        int previous = currentPosition;
        currentPosition = position;
        if (previous == position) {
            return;
        }

        if (previous != -1) {
            onPageVisibilityChange(previous, false);
            if (isDragging) {
                if (position > previous) {
                    onPageSwipeLeft(previous, position);
                } else {
                    onPageSwipeRight(previous, position);
                }
            }
        }
        onPageVisibilityChange(position, true);
    }
}
