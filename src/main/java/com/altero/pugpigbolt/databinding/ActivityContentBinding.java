package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.views.CrossFadeImageView;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/activity_content.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class ActivityContentBinding extends ThemedBinding {
    @NonNull
    public final CrossFadeImageView alternateButton;
    @NonNull
    public final AppBarLayout appbar;
    @NonNull
    public final View contentError;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final ViewPager2 viewpager;

    public ActivityContentBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        alternateButton = root.findViewById(R.id.alternate_button);
        appbar = root.findViewById(R.id.appbar);
        contentError = root.findViewById(R.id.content_error);
        toolbar = root.findViewById(R.id.toolbar);
        viewpager = root.findViewById(R.id.viewpager);
    }
}
