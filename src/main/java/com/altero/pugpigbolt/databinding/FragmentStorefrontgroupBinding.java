package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_storefrontgroup.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentStorefrontgroupBinding extends ViewDataBinding {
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
        super(bindingComponent, root, 0);
        container = root.findViewById(R.id.container);
        loadingMask = root.findViewById(R.id.loading_mask);
        storefrontgroupError = root.findViewById(R.id.storefrontgroup_error);
        tabbar = root.findViewById(R.id.tabbar);
        viewpager = root.findViewById(R.id.viewpager);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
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
    public static FragmentStorefrontgroupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_storefrontgroup, root, attachToRoot);
    }

    @NonNull
    public static FragmentStorefrontgroupBinding inflate(@NonNull LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_storefrontgroup, null, false);
    }

    @NonNull
    public static FragmentStorefrontgroupBinding bind(@NonNull View view) {
        return (FragmentStorefrontgroupBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.fragment_storefrontgroup);
    }
}
