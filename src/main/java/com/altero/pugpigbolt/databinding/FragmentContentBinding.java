package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.Space;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_content.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentContentBinding extends ViewDataBinding {
    @NonNull
    public final FrameLayout advertContainer;
    @NonNull
    public final ViewStubProxy contentContainer;
    @NonNull
    public final View loadingMask;
    @NonNull
    public final FrameLayout paywallBannerContainer;
    @NonNull
    public final FrameLayout paywallContainer;
    @NonNull
    public final Space spacer;

    @Nullable
    protected BoltTheme mTheme;

    public FragmentContentBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        advertContainer = root.findViewById(R.id.advert_container);
        contentContainer = new ViewStubProxy((ViewStub) root.findViewById(R.id.content_container));
        contentContainer.setContainingBinding(this);
        loadingMask = root.findViewById(R.id.loading_mask);
        paywallBannerContainer = root.findViewById(R.id.paywall_banner_container);
        paywallContainer = root.findViewById(R.id.paywall_container);
        spacer = root.findViewById(R.id.spacer);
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
    public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_content, root, attachToRoot);
    }

    @NonNull
    public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_content, null, false);
    }

    @NonNull
    public static FragmentContentBinding bind(@NonNull View view) {
        return (FragmentContentBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.fragment_content);
    }
}
