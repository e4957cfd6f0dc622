package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import com.altero.pugpigbolt.R;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/activity_sub_setting.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class ActivitySubSettingBinding extends ThemedBinding {
    @NonNull
    public final FrameLayout container;
    @NonNull
    public final Toolbar toolbar;

    public ActivitySubSettingBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        container = root.findViewById(R.id.container);
        toolbar = root.findViewById(R.id.toolbar);
    }
}
