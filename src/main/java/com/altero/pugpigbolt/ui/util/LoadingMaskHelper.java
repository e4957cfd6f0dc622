package com.altero.pugpigbolt.ui.util;

import android.view.View;

/**
 * Covers content with an opaque mask while it loads, and fades the mask out once it is ready.
 */
public class LoadingMaskHelper {
    private static final int FADE_DURATION = 250;

    private View mask;

    public LoadingMaskHelper(View mask, int backgroundColour) {
        this.mask = mask;
        mask.setBackgroundColor(backgroundColour);
    }

    public void show() {
        if (mask != null) {
            mask.animate().cancel();
            mask.setAlpha(1.0f);
            mask.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (mask != null && mask.getVisibility() == View.VISIBLE) {
            final View view = mask;
            view.animate().cancel();
            view.animate()
                    .alpha(0.0f)
                    .setDuration(FADE_DURATION)
                    .setListener(new AnimatorListener() {
                        @Override
                        public void onAnimationFinish() {
                            // A show() during the fade cancels it and leaves the mask opaque.
                            if (view.getAlpha() == 0.0f) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    })
                    .start();
        }
    }

    public void destroy() {
        if (mask != null) {
            mask.animate().setListener(null).cancel();
            mask = null;
        }
    }
}
