package com.altero.pugpigaudio.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.motion.widget.MotionLayout;

/**
 * Root of the mini audio player (fragment_mini_audio_player). Adds transitionToEnd(Runnable), which
 * this MotionLayout version lacks: the runnable runs once the layout comes to rest at the end state.
 */
public class MiniPlayerMotionLayout extends MotionLayout {

    public MiniPlayerMotionLayout(Context context) {
        super(context);
    }

    public MiniPlayerMotionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiniPlayerMotionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void transitionToEnd(Runnable onComplete) {
        addTransitionListener(new TransitionListener() {
            @Override
            public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
            }

            @Override
            public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {
            }

            @Override
            public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
                if (currentId == getEndState()) {
                    // Removed after the listeners have been walked, not while they are.
                    post(() -> removeTransitionListener(this));
                    onComplete.run();
                }
            }

            @Override
            public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {
            }
        });
        transitionToEnd();
    }
}
