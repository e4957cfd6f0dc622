/*
 * Holds the content fragment's views, found once by id in the constructor. The content area is a
 * ViewStub wrapped in a ViewStubProxy, so it is inflated only on demand, while the advert and
 * paywall containers, loading mask and spacer are ready at once.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.Space;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewStubProxy;
import com.altero.pugpigbolt.R;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_content.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentContentBinding extends ThemedBinding {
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

    public FragmentContentBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        advertContainer = root.findViewById(R.id.advert_container);
        // The cast is needed because ViewStubProxy takes a ViewStub; if the id named any other
        // view type, this line would throw ClassCastException. The proxy is built before
        // inflation, so the field can stay final.
        contentContainer = new ViewStubProxy((ViewStub) root.findViewById(R.id.content_container));
        // Links the proxy to this binding, so the stub's view is bound with this binding's
        // component when it is inflated.
        contentContainer.setContainingBinding(this);
        loadingMask = root.findViewById(R.id.loading_mask);
        paywallBannerContainer = root.findViewById(R.id.paywall_banner_container);
        paywallContainer = root.findViewById(R.id.paywall_container);
        spacer = root.findViewById(R.id.spacer);
    }
}
