package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.google.android.material.button.MaterialButton;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_onboarding.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentOnboardingBinding extends ViewDataBinding {
    @NonNull
    public final Button onboardingActionbutton;
    @NonNull
    public final ImageView onboardingBackgroundImage;
    @NonNull
    public final TextView onboardingBody;
    @NonNull
    public final ImageView onboardingImage;
    @NonNull
    public final MaterialButton onboardingNextbutton;
    @NonNull
    public final Button onboardingSkipbutton;
    @NonNull
    public final TextView onboardingTitle;
    @NonNull
    public final LinearLayout optionContainer;

    public FragmentOnboardingBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        onboardingActionbutton = root.findViewById(R.id.onboarding_actionbutton);
        onboardingBackgroundImage = root.findViewById(R.id.onboarding_background_image);
        onboardingBody = root.findViewById(R.id.onboarding_body);
        onboardingImage = root.findViewById(R.id.onboarding_image);
        onboardingNextbutton = root.findViewById(R.id.onboarding_nextbutton);
        onboardingSkipbutton = root.findViewById(R.id.onboarding_skipbutton);
        onboardingTitle = root.findViewById(R.id.onboarding_title);
        optionContainer = root.findViewById(R.id.option_container);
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
    public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, root, attachToRoot);
    }

    @NonNull
    public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, null, false);
    }

    @NonNull
    public static FragmentOnboardingBinding bind(@NonNull View view) {
        return (FragmentOnboardingBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.fragment_onboarding);
    }
}
