package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/activity_web_content.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class ActivityWebContentBinding extends HandWrittenBinding {
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final BoltWebView webview;
    @NonNull
    public final FrameLayout webviewParent;

    public ActivityWebContentBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        webview = root.findViewById(R.id.webview);
        webviewParent = root.findViewById(R.id.webview_parent);
    }
}
