package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.CrossFadeImageView;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/activity_content.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class ActivityContentBinding extends ViewDataBinding {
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

    @Nullable
    protected BoltTheme mTheme;

    public ActivityContentBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        alternateButton = root.findViewById(R.id.alternate_button);
        appbar = root.findViewById(R.id.appbar);
        contentError = root.findViewById(R.id.content_error);
        toolbar = root.findViewById(R.id.toolbar);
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
    public static ActivityContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.activity_content, root, attachToRoot);
    }

    @NonNull
    public static ActivityContentBinding inflate(@NonNull LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.activity_content, null, false);
    }

    @NonNull
    public static ActivityContentBinding bind(@NonNull View view) {
        return (ActivityContentBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.activity_content);
    }
}
