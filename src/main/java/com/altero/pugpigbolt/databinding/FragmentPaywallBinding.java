package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_paywall.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentPaywallBinding extends ViewDataBinding {
    @NonNull
    public final TextView paywallAlreadySubscribed;
    @NonNull
    public final View paywallBackground;
    @NonNull
    public final Button paywallCancelButton;
    @NonNull
    public final TextView paywallIntroduction;
    @NonNull
    public final TextView paywallMessage;
    @NonNull
    public final Button paywallPurchaseButton;
    @NonNull
    public final Button paywallSubscribeButton;

    @Nullable
    protected BoltTheme mTheme;

    public FragmentPaywallBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        paywallAlreadySubscribed = root.findViewById(R.id.paywall_already_subscribed);
        paywallBackground = root.findViewById(R.id.paywall_background);
        paywallCancelButton = root.findViewById(R.id.paywall_cancel_button);
        paywallIntroduction = root.findViewById(R.id.paywall_introduction);
        paywallMessage = root.findViewById(R.id.paywall_message);
        paywallPurchaseButton = root.findViewById(R.id.paywall_purchase_button);
        paywallSubscribeButton = root.findViewById(R.id.paywall_subscribe_button);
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
    public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_paywall, root, attachToRoot);
    }

    @NonNull
    public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_paywall, null, false);
    }

    @NonNull
    public static FragmentPaywallBinding bind(@NonNull View view) {
        return (FragmentPaywallBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.fragment_paywall);
    }
}
