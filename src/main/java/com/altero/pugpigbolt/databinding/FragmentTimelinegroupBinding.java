package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_timelinegroup.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentTimelinegroupBinding extends ThemedBinding {
    @NonNull
    public final View loadingMask;
    @NonNull
    public final TabLayout sectionTabbar;
    @NonNull
    public final TabLayout tabbar;
    @NonNull
    public final View timelinegroupError;
    @NonNull
    public final ViewPager2 viewpager;

    public FragmentTimelinegroupBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        loadingMask = root.findViewById(R.id.loading_mask);
        sectionTabbar = root.findViewById(R.id.section_tabbar);
        tabbar = root.findViewById(R.id.tabbar);
        timelinegroupError = root.findViewById(R.id.timelinegroup_error);
        viewpager = root.findViewById(R.id.viewpager);
    }
}
