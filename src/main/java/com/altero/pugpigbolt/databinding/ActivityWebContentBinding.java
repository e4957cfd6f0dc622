package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/activity_web_content.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class ActivityWebContentBinding extends ViewDataBinding {
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final BoltWebView webview;
    @NonNull
    public final FrameLayout webviewParent;

    public ActivityWebContentBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        webview = root.findViewById(R.id.webview);
        webviewParent = root.findViewById(R.id.webview_parent);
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
    public static ActivityWebContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.activity_web_content, root, attachToRoot);
    }

    @NonNull
    public static ActivityWebContentBinding inflate(@NonNull LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.activity_web_content, null, false);
    }

    @NonNull
    public static ActivityWebContentBinding bind(@NonNull View view) {
        return (ActivityWebContentBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.activity_web_content);
    }
}
