/*
 * Shows the paywall for one story: a single-story store purchase button, a store subscription
 * button, a third-party sign-in link and a cancel button. onCreateView rebuilds the story from the
 * arguments if needed, sets the fixed text and click handlers, then calls bindView, which
 * recomputes every part that depends on App.getAuth(). bindView runs again on each auth change and
 * on each resume, so its steps must stay repeatable. The auth listener is keyed by this fragment's
 * hashCode and removed in onDestroy. Every close path goes through closeActivity, which treats a
 * PaywallActivity host differently from any other host.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentPaywallBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;

public class PaywallFragment extends Fragment {

    /**
     * Set by the one-argument constructor, or rebuilt in onCreateView from the "STORY" argument;
     * null if neither happened.
     */
    private Story story;
    /**
     * Created in onCreateView; every bind method reads it, so bindView must not run before
     * onCreateView.
     */
    private FragmentPaywallBinding binding;

    //Required for instantiation when the fragment is restored
    public PaywallFragment() {
        super();
    }

    public PaywallFragment(Story story) {
        this.story = story;
        // Kept in the arguments too, so a restored fragment still has its story.
        Bundle args = new Bundle();
        // The story is stored as its toString() text and rebuilt with new Story(String) in
        // onCreateView, so those two must round-trip.
        args.putString("STORY", story.toString());
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Only the no-argument path used on restore leaves story null here.
        if (story == null && getArguments() != null) {
            story = new Story(getArguments().getString("STORY"));
        }
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_paywall, viewGroup, false);
        binding.setTheme(App.getTheme());

        // Cleared so no stale text shows; bindPurchaseOptions fills it only when both a product id
        // and a price exist.
        binding.paywallPurchaseButton.setText("");
        binding.paywallSubscribeButton.setText(StringUtils.getLocalisableString(R.string.paywall_subscribe));

        String alreadySubscribed = StringUtils.getLocalisableString(R.string.paywall_already_subscribed_third_party_login);
        App.DeepLinkSource source = new App.DeepLinkSource("Paywall", story);
        Context context = getContext();
        if(context != null) {
            // Markdown links in the string become tappable spans that use app link behaviour,
            // tagged with a "Paywall" deep-link source for this story and coloured from the theme.
            CharSequence builtLink = MarkdownLinkParser.spannedStringFromMarkdownString(context, source, alreadySubscribed, MarkdownLinkParser.LinkBehaviour.app, App.getTheme().getPaywall_already_subscribed_linkColour());
            binding.paywallAlreadySubscribed.setText(builtLink);
        }
        // Without this movement method the link spans would not react to taps.
        binding.paywallAlreadySubscribed.setMovementMethod(LinkMovementMethod.getInstance());

        binding.paywallCancelButton.setText(StringUtils.getLocalisableString(R.string.paywall_cancel));

        // Any host other than PaywallActivity gets the fullscreen mask colour; inside
        // PaywallActivity the layout's own background stays.
        if (!(getActivity() instanceof PaywallActivity)) {
            binding.paywallBackground.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.fullscreen_mask_color, null));
        }

        // Closes just like cancel, but without the dismissal analytics event.
        binding.paywallBackground.setOnClickListener(v -> closeActivity());
        binding.paywallCancelButton.setOnClickListener( v -> {
            App.getAnalytics().trackPaywallDismissed(story);
            closeActivity();
        });
        bindView();
        // The hashCode key is what onDestroy uses to remove this listener; the payload is ignored
        // and the whole view is re-bound.
        App.getAuth().addOnAuthChanged(this.hashCode(), new IRunnableWith() {
            @Override
            public void run(Object object) {
                bindView();
            }
        });
        return binding.getRoot();
    }

    private void bindView() {
        bindIntro();
        bindMessage();
        bindAlreadySubscribed();
        bindPurchaseOptions();
        bindSubscriptionOptions();
    }

    private void bindIntro() {
        Auth auth = App.getAuth();
        // The upgrade introduction needs auth present, no active third-party subscription and an
        // available upgrade; any other case shows the standard introduction.
        boolean upgrade = (auth != null && !auth.isThirdPartySubscriptionActive() && auth.isSubscriptionUpgradeAvailable());
        binding.paywallIntroduction.setText(StringUtils.getLocalisableString(upgrade ? R.string.paywall_upgrade_introduction : R.string.paywall_introduction));
    }

    private void bindMessage() {
        Auth auth = App.getAuth();
        String message = null;
        if (auth != null) {
            // The upgrade message wins unless it is null or empty; for example an upgrade message
            // "" and a subscription message "Save 20%" shows "Save 20%".
            message = TextUtils.isEmpty(auth.getPaywallUpgradeMessage()) ? auth.subscriptionMessage() : auth.getPaywallUpgradeMessage();
        }

        // GONE rather than INVISIBLE, so an empty message takes no space.
        if (!TextUtils.isEmpty(message)) {
            binding.paywallMessage.setText(message);
            binding.paywallMessage.setVisibility(View.VISIBLE);
        } else {
            binding.paywallMessage.setText(null);
            binding.paywallMessage.setVisibility(View.GONE);
        }
    }

    private void bindAlreadySubscribed() {
        App.getTheme().getPaywall_already_subscribed_fontstyle().apply(binding.paywallAlreadySubscribed, 16);

        // The sign-in link shows only when auth exists and reports eligibility for third-party
        // sign-in.
        boolean eligibleToLogin = App.getAuth() != null && App.getAuth().isEligibleForThirdPartySignIn();
        binding.paywallAlreadySubscribed.setVisibility(eligibleToLogin ? View.VISIBLE : View.GONE);
    }

    private void bindPurchaseOptions() {
        boolean hasPurchaseOptions = false;
        // The button shows only if the story, auth, an enabled store, a non-empty product id for
        // the story's feed and a non-empty price all exist; any failed check leaves it GONE.
        if (story != null && App.getAuth() != null && App.getAuth().isStoreEnabled()) {
            String productId = App.getAuth().storeProductId(story.getFeedId());
            if (!TextUtils.isEmpty(productId)) {
                String price = App.getAuth().storePrice(productId);
                if (!TextUtils.isEmpty(price)) {
                    hasPurchaseOptions = true;
                    BoltTheme.FontStyle fs = App.getTheme().getPaywall_purchase_button_fontstyle();
                    binding.paywallPurchaseButton.setText(fs.transform(StringUtils.getLocalisableString(R.string.paywall_purchase, price)));
                    fs.apply(binding.paywallPurchaseButton, 14);

                    // Decided once at bind time, not when the button is clicked.
                    boolean isPaywallActivity = (getActivity() instanceof PaywallActivity);

                    binding.paywallPurchaseButton.setOnClickListener(view -> {
                        App.getAnalytics().trackSinglePurchaseSelected(productId,story);
                        // The feed is looked up asynchronously and the purchase starts in the
                        // callback, with the result cast to FeedReference and getActivity() read
                        // at that later time.
                        App.getCatalogFeed().getFeedByFeedId(story.getFeedId(), new IRunnableWith() {
                            @Override
                            public void run(Object result) {
                                App.getAuth().storePurchase(getActivity(), (FeedReference) result);
                                // Only a PaywallActivity host is closed after the purchase starts;
                                // any other host keeps the paywall open.
                                if (isPaywallActivity) {
                                    closeActivity();
                                }
                            }
                        });
                    });
                }
            }
        }
        binding.paywallPurchaseButton.setVisibility(hasPurchaseOptions ? View.VISIBLE : View.GONE);
    }

    private void bindSubscriptionOptions() {
        boolean hasSubscriptionOptions = false;
        Auth auth = App.getAuth();
        if (auth != null && auth.isEligibleForStoreSubscriptionPurchase()) {
            hasSubscriptionOptions = true;
            // With an upgrade available, the "paywall_subscription_upgrade" text is used;
            // otherwise "paywall_action", both filled with product pricing substitutions.
            String key = auth.isSubscriptionUpgradeAvailable() ? "paywall_subscription_upgrade" : "paywall_action";
            String actionMessageText = StringUtils.getNamedLocalisableStringWithSubstitutions(key, App.getAuth().productPricingSubstitutions());
            BoltTheme.FontStyle fs = App.getTheme().getPaywall_subscribe_button_fontstyle();

            binding.paywallSubscribeButton.setText(fs.transform(actionMessageText));
            fs.apply(binding.paywallSubscribeButton, 14);

            // Overrides the earlier true: an empty text hides the button, even though its text and
            // style were already applied.
            hasSubscriptionOptions = !TextUtils.isEmpty(actionMessageText);

            if(hasSubscriptionOptions){
                FeedReference ref = null;
                if(story != null) {
                    // Blocking lookup on the calling thread, which is the UI thread for
                    // onCreateView and onResume.
                    ref = App.getCatalogFeed().getFeedByFeedIdSynchronously(story.getFeedId());
                }
                // With no story or no feed found, visibility rests on the text alone; a found feed
                // decides by hasSubscriptions().
                if(ref != null){
                    hasSubscriptionOptions = ref.hasSubscriptions();
                }
            }
            if (hasSubscriptionOptions) {
                boolean isPaywallActivity = (getActivity() instanceof PaywallActivity);
                binding.paywallSubscribeButton.setOnClickListener(view -> {
                    App.getAnalytics().trackSubscriptionClicked();
                    Activity activity = getActivity();
                    if(activity != null) {
                        activity.startActivity(new Intent(getActivity(), SubscribeActivity.class));
                    }
                    // Closes after startActivity, so SubscribeActivity is already requested when a
                    // PaywallActivity host closes.
                    if (isPaywallActivity) {
                        closeActivity();
                    }
                });
            }
        }
        binding.paywallSubscribeButton.setVisibility(hasSubscriptionOptions ? View.VISIBLE : View.GONE);
    }

    private void closeActivity(){
        Activity activity = getActivity();
        if(activity != null) {
            // Other hosts are finished directly; PaywallActivity handles closing through its own
            // closeActivity.
            if (!(activity instanceof PaywallActivity)) {
                activity.finish();
            } else {
                ((PaywallActivity) activity).closeActivity();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same hashCode key that onCreateView registered with.
        App.getAuth().removeOnAuthChanged(this.hashCode());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-binds each time the fragment resumes, on top of the auth-change listener, so the
        // auth-dependent parts match the state when shown.
        bindView();
    }
}
