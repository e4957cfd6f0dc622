package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image button of the reader's alternate-version link (activity_content). crossFadeTo fades from the
 * image shown to the new one; null fades the button out and hides it.
 */
public class CrossFadeImageView extends AppCompatImageView {
    private static final int FADE_DURATION = 250;

    public CrossFadeImageView(Context context) {
        super(context);
    }

    public CrossFadeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossFadeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void crossFadeTo(Drawable drawable) {
        animate().cancel();
        if (drawable == null) {
            if (getVisibility() == VISIBLE) {
                animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(() -> {
                    setVisibility(GONE);
                    setImageDrawable(null);
                }).start();
            }
            return;
        }
        Drawable current = getDrawable();
        if (current instanceof TransitionDrawable) {
            TransitionDrawable transition = (TransitionDrawable) current;
            current = transition.getDrawable(transition.getNumberOfLayers() - 1);
        }
        if (current == drawable) {
            setAlpha(1f);
            setVisibility(VISIBLE);
            return;
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                current != null && getVisibility() == VISIBLE ? current : new ColorDrawable(Color.TRANSPARENT), drawable});
        transition.setCrossFadeEnabled(true);
        setImageDrawable(transition);
        setAlpha(1f);
        setVisibility(VISIBLE);
        transition.startTransition(FADE_DURATION);
    }
}
