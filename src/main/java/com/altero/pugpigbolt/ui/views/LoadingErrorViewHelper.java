/*
 * Wraps an error panel whose title, message and retry button are looked up once by id, and which
 * consumes every touch so that taps never reach views beneath it.
 */
package com.altero.pugpigbolt.ui.views;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpigbolt.R;

public class LoadingErrorViewHelper {

    public View errorView;
    public TextView title;
    public TextView message;
    public Button retryButton;

    public LoadingErrorViewHelper( View container ) {
        errorView = container;
        errorView.setOnTouchListener((view, motionEvent) -> true);
        title = container.findViewById(R.id.loading_error_intro);
        message = container.findViewById(R.id.loading_error_description);
        retryButton = container.findViewById(R.id.loading_error_retry);
    }

    public boolean isVisible() {
        return errorView.getVisibility() == View.VISIBLE;
    }

    public void fadeIn() {
        errorView.setAlpha(0.0f);
        errorView.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 before the view is made visible, so each call fades in over 250 ms
        // even if the panel was already showing.
        errorView.animate().setDuration(250).alpha(1.0f).start();
    }

    public void hide() {
        errorView.setVisibility( View.GONE );
    }
}
