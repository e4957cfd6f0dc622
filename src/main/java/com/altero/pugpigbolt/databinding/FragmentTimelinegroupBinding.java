package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.tabs.TabLayout;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_timelinegroup.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentTimelinegroupBinding extends ViewDataBinding {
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

    @Nullable
    protected BoltTheme mTheme;

    public FragmentTimelinegroupBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        loadingMask = root.findViewById(R.id.loading_mask);
        sectionTabbar = root.findViewById(R.id.section_tabbar);
        tabbar = root.findViewById(R.id.tabbar);
        timelinegroupError = root.findViewById(R.id.timelinegroup_error);
        viewpager = root.findViewById(R.id.viewpager);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setTheme(@Nullable BoltTheme theme) {
        mTheme = theme;
    }

    @Nullable
    public BoltTheme getTheme() {
        return mTheme;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @NonNull
    public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_timelinegroup, root, attachToRoot);
    }

    @NonNull
    public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_timelinegroup, null, false);
    }

    @NonNull
    public static FragmentTimelinegroupBinding bind(@NonNull View view) {
        return (FragmentTimelinegroupBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.fragment_timelinegroup);
    }
}
