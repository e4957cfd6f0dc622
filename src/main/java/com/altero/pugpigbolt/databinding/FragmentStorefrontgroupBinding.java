package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_storefrontgroup.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentStorefrontgroupBinding extends HandWrittenBinding {
    @NonNull
    public final LinearLayout container;
    @NonNull
    public final View loadingMask;
    @NonNull
    public final View storefrontgroupError;
    @NonNull
    public final TabLayout tabbar;
    @NonNull
    public final ViewPager2 viewpager;

    public FragmentStorefrontgroupBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        container = root.findViewById(R.id.container);
        loadingMask = root.findViewById(R.id.loading_mask);
        storefrontgroupError = root.findViewById(R.id.storefrontgroup_error);
        tabbar = root.findViewById(R.id.tabbar);
        viewpager = root.findViewById(R.id.viewpager);
    }
}
