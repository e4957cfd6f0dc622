/*
 * Holds the onboarding page's views, each found by id once in the constructor and kept in a public
 * final field. It extends HandWrittenBinding, as the web content and storefront bindings do,
 * rather than ThemedBinding.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.altero.pugpigbolt.R;
import com.google.android.material.button.MaterialButton;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_onboarding.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentOnboardingBinding extends HandWrittenBinding {
    @NonNull
    public final Button onboardingActionbutton;
    @NonNull
    public final ImageView onboardingBackgroundImage;
    @NonNull
    public final TextView onboardingBody;
    @NonNull
    public final ImageView onboardingImage;
    /**
     * Only the next button is typed MaterialButton. The action and skip buttons are plain Button
     * fields, so Material-only setters are available on this button alone.
     */
    @NonNull
    public final MaterialButton onboardingNextbutton;
    @NonNull
    public final Button onboardingSkipbutton;
    @NonNull
    public final TextView onboardingTitle;
    /**
     * optionContainer is a LinearLayout, so views added to it stack in a single row or column in
     * the order they are added.
     */
    @NonNull
    public final LinearLayout optionContainer;

    public FragmentOnboardingBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        onboardingActionbutton = root.findViewById(R.id.onboarding_actionbutton);
        onboardingBackgroundImage = root.findViewById(R.id.onboarding_background_image);
        onboardingBody = root.findViewById(R.id.onboarding_body);
        onboardingImage = root.findViewById(R.id.onboarding_image);
        onboardingNextbutton = root.findViewById(R.id.onboarding_nextbutton);
        onboardingSkipbutton = root.findViewById(R.id.onboarding_skipbutton);
        onboardingTitle = root.findViewById(R.id.onboarding_title);
        optionContainer = root.findViewById(R.id.option_container);
    }
}
