/*
 * Holds the paywall's views, found once by id in the constructor: three buttons, three text views
 * and a background view. Callers read these fields instead of calling findViewById again.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.altero.pugpigbolt.R;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_paywall.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentPaywallBinding extends ThemedBinding {
    @NonNull
    public final TextView paywallAlreadySubscribed;
    /**
     * Typed as a plain View, so only general View operations, such as visibility or background,
     * are reachable without a cast.
     */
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

    /**
     * Lookups run against the given root and its descendants only; a view with the same id outside
     * that tree is not found.
     */
    public FragmentPaywallBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        paywallAlreadySubscribed = root.findViewById(R.id.paywall_already_subscribed);
        paywallBackground = root.findViewById(R.id.paywall_background);
        paywallCancelButton = root.findViewById(R.id.paywall_cancel_button);
        paywallIntroduction = root.findViewById(R.id.paywall_introduction);
        paywallMessage = root.findViewById(R.id.paywall_message);
        paywallPurchaseButton = root.findViewById(R.id.paywall_purchase_button);
        paywallSubscribeButton = root.findViewById(R.id.paywall_subscribe_button);
    }
}
