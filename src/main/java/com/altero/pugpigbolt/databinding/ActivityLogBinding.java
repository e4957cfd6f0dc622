package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.webkit.WebView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import com.altero.pugpigbolt.R;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/activity_log.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class ActivityLogBinding extends ThemedBinding {
    @NonNull
    public final WebView logText;
    @NonNull
    public final Toolbar toolbar;

    public ActivityLogBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        logText = root.findViewById(R.id.log_text);
        toolbar = root.findViewById(R.id.toolbar);
    }
}
