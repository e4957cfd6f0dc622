package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/activity_log.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class ActivityLogBinding extends ViewDataBinding {
    @NonNull
    public final WebView logText;
    @NonNull
    public final Toolbar toolbar;

    @Nullable
    protected BoltTheme mTheme;

    public ActivityLogBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        logText = root.findViewById(R.id.log_text);
        toolbar = root.findViewById(R.id.toolbar);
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
    public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.activity_log, root, attachToRoot);
    }

    @NonNull
    public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.activity_log, null, false);
    }

    @NonNull
    public static ActivityLogBinding bind(@NonNull View view) {
        return (ActivityLogBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.activity_log);
    }
}
