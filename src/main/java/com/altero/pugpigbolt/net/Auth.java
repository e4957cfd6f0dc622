/*
 * Decides what the reader may read, using two sources: a sign-in session and the set of products
 * the store reports as owned. The session is kept as JSON in shared preferences across launches. A
 * feed is readable when any subscription product is owned, the session's entitlements contain the
 * feed id, or the product mapped to that feed from the catalogue is owned. The constructor
 * restores the session, and addProviders creates the sign-in and store services from resource
 * flags; until then no product counts as owned. Sign-in, sign-out, voucher redemption,
 * verification and store refreshes that change state post one notification to the main thread.
 */
package com.altero.pugpigbolt.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.domain.FeedSuccess;
import com.altero.pugpigbolt.ui.RedeemVoucherActivity;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.stubs.SignInService;
import com.altero.stubs.StoreBillingService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reader's entitlements: a third-party sign-in session and the app store's owned products. A
 * story's feed is readable when either grants it; listeners hear of every change on the main thread.
 */
public class Auth {

    public static final String CustomAttributeScheme = "http://schema.pugpig.com/attribute/";
    /**
     * Scheme of the catalogue category whose term is a feed's store product id;
     * storeRefreshProducts reads it to fill feedProductIds.
     */
    private static final String PRODUCT_ID_SCHEME = "http://schema.pugpig.com/productid";
    /**
     * Shared-preferences key that saveSession writes the session JSON under and loadSession reads
     * back.
     */
    private static final String SESSION_KEY = "com.altero.pugpigbolt.auth.session";

    /**
     * Listeners are keyed by a caller-chosen int, so adding again under the same key replaces the
     * earlier one. LinkedHashMap keeps insertion order, which is the order notifyAuthChanged runs
     * them in.
     */
    private final Map<Integer, IRunnableWith<String>> authListeners = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, Runnable> iconListeners = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Subscription ids come from a ';'-separated resource string, in tier order; for example
     * "basic;premium" gives [basic, premium]. isSubscriptionUpgradeAvailable and the {{price}}
     * substitution depend on that index order. An empty resource gives an empty list.
     */
    private final List<String> subscriptionProductIds;
    /**
     * Feed id to product id, filled only by storeRefreshProducts; this class adds entries but
     * never removes them.
     */
    private final Map<String, String> feedProductIds = new ConcurrentHashMap<>();
    /**
     * Product id to display price as the store returns it; putAll merges, so a price stays until
     * the store sends a new one.
     */
    private final Map<String, String> prices = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole set rather than changed in place, and volatile, so other threads see
     * either the old set or the new one.
     */
    private volatile Set<String> ownedProducts = Collections.emptySet();

    /**
     * Both services stay null until addProviders runs, and stay null after it when their resource
     * flag is off; most checks treat null as "provider absent".
     */
    private SignInService signInService;
    private StoreBillingService store;
    /**
     * Methods copy this into a local before using it, so a sign-out on another thread cannot null
     * it between the check and the use.
     */
    private volatile SignInService.Session session;

    public Auth() {
        String products = App.getContext().getString(R.string.store_subscription_products);
        subscriptionProductIds = TextUtils.isEmpty(products) ? Collections.emptyList() : Arrays.asList(products.split(";"));
        // The stored session is restored at once, so isAuthorisedByThirdParty can already be true
        // before addProviders runs.
        session = loadSession();
    }

    public void addProviders() {
        Resources resources = App.getContext().getResources();
        if (resources.getBoolean(R.bool.auth_sign_in_enabled)) {
            signInService = new SignInService();
            // A restored session is refreshed with the service and then stored again.
            if (session != null) {
                session = signInService.refresh(session);
                saveSession();
            }
        } else {
            session = null;
        }
        if (resources.getBoolean(R.bool.store_enabled)) {
            store = new StoreBillingService();
            // Only subscription prices are known at this point; feed product prices arrive with
            // storeRefreshProducts. No listener is notified from here.
            prices.putAll(store.queryPrices(subscriptionProductIds));
            ownedProducts = store.queryOwnedProducts();
        }
        App.getLog().d("Auth providers: sign-in %s, store %s", signInService != null, store != null);
    }

    // ---------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------

    public boolean isAuthorised() {
        // A session counts here even when it has no entitlements; hasAccess differs only in
        // requiring at least one.
        return isAuthorisedByThirdParty() || isAuthorisedByGoogleStore();
    }

    public boolean requiresLogin() {
        return App.getContext().getResources().getBoolean(R.bool.auth_login_required) && !isAuthorised();
    }

    public boolean hasAccess() {
        return isThirdPartySubscriptionActive() || isAuthorisedByGoogleStore();
    }

    /**
     * Null or empty ids are refused even when a subscription is owned. Example: with subscriptions
     * [basic, premium] and "basic" owned, every feed passes the first check. Otherwise feed "f1"
     * passes if the session lists "f1", or if feedProductIds maps "f1" to "p1" and "p1" is owned.
     */
    public boolean isAuthorisedForFeed(String feedId) {
        if (TextUtils.isEmpty(feedId)) {
            return false;
        }
        if (hasActiveStoreSubscriptions()) {
            return true;
        }
        SignInService.Session s = session;
        if (s != null && s.entitlements.contains(feedId)) {
            return true;
        }
        String productId = feedProductIds.get(feedId);
        return productId != null && ownedProducts.contains(productId);
    }

    public boolean isAuthorisedByThirdParty() {
        return session != null;
    }

    public boolean isThirdPartyAuthEnabled() {
        return signInService != null;
    }

    public boolean isThirdPartySubscriptionActive() {
        SignInService.Session s = session;
        return s != null && !s.entitlements.isEmpty();
    }

    public boolean isEligibleForThirdPartySignIn() {
        return isThirdPartyAuthEnabled() && !isAuthorisedByThirdParty();
    }

    public boolean isAuthorisedByVoucher() {
        // No voucher provider is built into this app.
        return false;
    }

    /**
     * Any owned product counts, including a single-feed purchase, not just subscriptions.
     */
    public boolean isAuthorisedByGoogleStore() {
        return store != null && !ownedProducts.isEmpty();
    }

    /**
     * True when the store grants access but no session exists yet, so signing in can attach the
     * purchase to an account.
     */
    public boolean canLinkSubscription() {
        return isThirdPartyAuthEnabled() && isAuthorisedByGoogleStore() && !isAuthorisedByThirdParty();
    }

    public String subscriptionMessage() {
        SignInService.Session s = session;
        return s != null ? s.message : null;
    }

    public String voucherMessage() {
        return null;
    }

    public String storeMessage() {
        return isAuthorisedByGoogleStore() ? StringUtils.getLocalisableString(R.string.auth_store_message) : null;
    }

    public String getPaywallUpgradeMessage() {
        return isSubscriptionUpgradeAvailable() ? StringUtils.getLocalisableString(R.string.auth_upgrade_message) : "";
    }

    /**
     * A session refresh always counts as a change, whatever it returns. A store check counts only
     * when the owned set actually differs. At most one "verify" notification is sent for both.
     */
    public void verifySubscriptions() {
        boolean changed = false;
        if (signInService != null && session != null) {
            session = signInService.refresh(session);
            saveSession();
            changed = true;
        }
        if (store != null) {
            changed |= refreshOwnedProducts();
        }
        if (changed) {
            notifyAuthChanged("verify");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sign-in
    // ---------------------------------------------------------------------------------------------

    public Intent getLoginIntent(Context context) {
        // Null when sign-in is disabled; launchLoginActivity and getAuthRegisterIntent check for
        // that.
        return isThirdPartyAuthEnabled() ? new Intent(context, WebLoginProviderManagementActivity.class) : null;
    }

    public Intent getAuthRegisterIntent(Context context) {
        Intent intent = getLoginIntent(context);
        if (intent != null) {
            intent.putExtra(WebLoginProviderManagementActivity.REGISTER, true);
        }
        return intent;
    }

    public Intent getVoucherCodeIntent(Context context) {
        return getVoucherCodeIntent(context, null);
    }

    /** The voucher screen, with its code field filled; vouchers are redeemed with the sign-in service. */
    public Intent getVoucherCodeIntent(Context context, String voucherCode) {
        return isThirdPartyAuthEnabled() ? new Intent(context, RedeemVoucherActivity.class).putExtra(RedeemVoucherActivity.VOUCHER_CODE, voucherCode) : null;
    }

    /** Redeems a voucher code with the sign-in service, whose session it then is; false when refused. */
    public boolean redeemVoucher(String voucherCode) {
        // With no sign-in service, a voucher is treated the same as one the service refuses.
        SignInService.Session newSession = signInService != null ? signInService.redeemVoucher(voucherCode) : null;
        if (newSession == null) {
            App.getLog().i("Voucher refused");
            return false;
        }
        // The session is set before saveSession because saveSession stores whatever the field
        // holds; listeners are notified last, so they read the new state.
        session = newSession;
        saveSession();
        notifyAuthChanged("voucher");
        return true;
    }

    public Intent getLinkSubscriptionIntent(Activity activity) {
        return (activity != null && canLinkSubscription()) ? getLoginIntent(activity) : null;
    }

    public void launchLoginActivity(Activity activity) {
        Intent intent = getLoginIntent(activity);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /** Runs the sign-in service's flow from the login screen; false when it did not sign in. */
    public boolean signIn(Activity activity, boolean register) {
        // Both a missing service and a null session from the flow leave the current session
        // untouched.
        if (signInService == null) {
            return false;
        }
        SignInService.Session newSession = signInService.signIn(activity, register);
        if (newSession == null) {
            return false;
        }
        session = newSession;
        saveSession();
        App.getLog().i("Signed in");
        notifyAuthChanged("signin");
        return true;
    }

    /**
     * Does nothing when no session exists. The service is told before the field is cleared, and
     * saveSession then removes the stored key because the session is null.
     */
    public void signOut() {
        SignInService.Session s = session;
        if (s != null) {
            if (signInService != null) {
                signInService.signOut(s);
            }
            session = null;
            saveSession();
            App.getLog().i("Signed out");
            notifyAuthChanged("signout");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Store
    // ---------------------------------------------------------------------------------------------

    public boolean isStoreEnabled() {
        return store != null;
    }

    public boolean isGoogleStoreAvailable() {
        return store != null && store.isAvailable();
    }

    public boolean launchGooglePlayStoreSubscriptions(Context context) {
        // Opens the store's subscription management page for this package and always reports true.
        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * Only the configured subscription ids count; owning a single-feed product does not make this
     * true.
     */
    public boolean hasActiveStoreSubscriptions() {
        for (String productId : subscriptionProductIds) {
            if (ownedProducts.contains(productId)) {
                return true;
            }
        }
        return false;
    }

    public Object activeStoreName() {
        return isAuthorisedByGoogleStore() ? "google" : null;
    }

    /**
     * True with a store, at least one subscription configured and no active third-party
     * subscription, provided either no subscription is owned or a higher tier can be bought.
     */
    public boolean isEligibleForStoreSubscriptionPurchase() {
        return store != null && !subscriptionProductIds.isEmpty() && !isThirdPartySubscriptionActive()
                && (!hasActiveStoreSubscriptions() || isSubscriptionUpgradeAvailable());
    }

    /** True when a higher subscription than the highest one owned is on offer (products are listed low to high). */
    public boolean isSubscriptionUpgradeAvailable() {
        // Finds the highest owned index. With [basic, plus, premium]: owning basic gives 0, which
        // is below 2, so true. Owning premium gives 2, so false. Owning nothing keeps -1, so
        // false, because that case is a first purchase rather than an upgrade.
        int highestOwned = -1;
        for (int i = 0; i < subscriptionProductIds.size(); i++) {
            if (ownedProducts.contains(subscriptionProductIds.get(i))) {
                highestOwned = i;
            }
        }
        return highestOwned >= 0 && highestOwned < subscriptionProductIds.size() - 1;
    }

    /** Subscriptions still on offer, lowest first. */
    public List<String> storeSubscriptionProductIds() {
        // Keeps the configured order, so the first entry is the cheapest subscription not yet
        // owned.
        List<String> offered = new ArrayList<>();
        for (String productId : subscriptionProductIds) {
            if (!ownedProducts.contains(productId)) {
                offered.add(productId);
            }
        }
        return offered;
    }

    /**
     * Returns "" rather than null for an unknown or null feed, which storePurchaseProduct then
     * refuses.
     */
    public String storeProductId(String feedId) {
        String productId = feedId != null ? feedProductIds.get(feedId) : null;
        return productId != null ? productId : "";
    }

    public String storePrice(String productId) {
        String price = productId != null ? prices.get(productId) : null;
        return price != null ? price : "";
    }

    public void storePurchase(Activity activity, FeedReference feed) {
        if (activity != null && feed != null) {
            storePurchaseProduct(activity, storeProductId(feed.identifier));
        }
    }

    /** Runs the store's purchase flow for one product; true when it is owned afterwards. */
    public boolean storePurchaseProduct(Activity activity, String productId) {
        if (store == null || TextUtils.isEmpty(productId)) {
            return false;
        }
        boolean owned = store.purchase(activity, productId);
        App.getLog().i("Store purchase of %s: %s", productId, owned ? "owned" : "not paid");
        // Listeners hear only when the owned set really changed, not on every successful purchase.
        if (owned && refreshOwnedProducts()) {
            notifyAuthChanged("store");
        }
        return owned;
    }

    /** Collects each catalogue feed's product id, then asks the store for prices and owned products. */
    public void storeRefreshProducts() {
        if (store == null) {
            return;
        }
        // If the catalogue state is not a success, the mapping keeps earlier entries and prices
        // and ownership are still refreshed.
        FeedResult state = App.getCatalogFeed().getSynchronousState();
        if (state instanceof FeedSuccess) {
            for (FeedReference feed : ((FeedSuccess) state).getFeeds()) {
                Category category = feed.categoryWithScheme(PRODUCT_ID_SCHEME);
                if (feed.identifier != null && category != null && !TextUtils.isEmpty(category.term)) {
                    feedProductIds.put(feed.identifier, category.term);
                }
            }
        }
        // A set, so a feed that uses a subscription id does not ask the store for the same price
        // twice.
        Set<String> productIds = new HashSet<>(subscriptionProductIds);
        productIds.addAll(feedProductIds.values());
        prices.putAll(store.queryPrices(productIds));
        if (refreshOwnedProducts()) {
            notifyAuthChanged("store");
        }
    }

    /** Fills {{price}} (the first subscription on offer) and {{price.<productId>}}; anything else is left as it was. */
    public Function<String, String> productPricingSubstitutions() {
        // For "price" with [plus, premium] still on offer, this uses plus's price. "price.premium"
        // looks up premium directly. Any other argument, such as "title", leaves productId null,
        // so storePrice gives "" and "{{title}}" is returned unchanged. A known product with no
        // price is also left as its placeholder.
        return templateArgument -> {
            String productId = null;
            if (templateArgument.equals("price")) {
                List<String> offered = storeSubscriptionProductIds();
                productId = offered.isEmpty() ? null : offered.get(0);
            } else if (templateArgument.startsWith("price.")) {
                productId = templateArgument.substring("price.".length());
            }
            String price = storePrice(productId);
            return !TextUtils.isEmpty(price) ? price : "{{" + templateArgument + "}}";
        };
    }

    /**
     * Callers check that store is non-null first. Returns whether the owned set changed, which
     * decides if a notification is sent.
     */
    private boolean refreshOwnedProducts() {
        Set<String> owned = store.queryOwnedProducts();
        if (owned.equals(ownedProducts)) {
            return false;
        }
        ownedProducts = owned;
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------------------------------------

    public void addOnAuthChanged(int key, IRunnableWith<String> listener) {
        authListeners.put(key, listener);
    }

    public void removeOnAuthChanged(int key) {
        authListeners.remove(key);
    }

    public void addOnCustomIconsChanged(int key, Runnable listener) {
        iconListeners.put(key, listener);
    }

    public void removeOnCustomIconsChanged(int key) {
        iconListeners.remove(key);
    }

    /**
     * Posted to the main looper, so listeners run on the UI thread whichever thread changed the
     * state. The map values are copied under the map's own lock, which iterating a synchronized
     * map requires, so a listener can remove itself while they run. Auth listeners run first, then
     * icon listeners, then the authorisation broadcast.
     */
    private void notifyAuthChanged(String change) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<IRunnableWith<String>> listeners;
            synchronized (authListeners) {
                listeners = new ArrayList<>(authListeners.values());
            }
            for (IRunnableWith<String> listener : listeners) {
                listener.run(change);
            }
            List<Runnable> icons;
            synchronized (iconListeners) {
                icons = new ArrayList<>(iconListeners.values());
            }
            for (Runnable listener : icons) {
                listener.run();
            }
            Bundle data = new Bundle();
            data.putSerializable("type", Authorisation.ChangeType.userinfo);
            AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, data);
        });
    }

    // ---------------------------------------------------------------------------------------------
    // User info, icons, receipts
    // ---------------------------------------------------------------------------------------------

    public Map<String, String> userInfo() {
        SignInService.Session s = session;
        // A copy, so callers cannot change the session's map.
        return s != null ? new HashMap<>(s.userInfo) : new HashMap<>();
    }

    /** Icons with no tags, and tagged icons whose tag names a product or feed the reader holds. */
    public List<String> getAvailableIcons() {
        // Combines owned product ids with session entitlements, so an icon tag may name either a
        // store product or an entitled id.
        Set<String> entitlements = new HashSet<>(ownedProducts);
        SignInService.Session s = session;
        if (s != null) {
            entitlements.addAll(s.entitlements);
        }
        List<String> icons = new ArrayList<>();
        for (String icon : AppUtils.getAllIconNames()) {
            List<String> tags = AppUtils.getTagsForIcon(icon);
            if (tags.isEmpty() || !Collections.disjoint(tags, entitlements)) {
                icons.add(icon);
            }
        }
        return icons;
    }

    /** The owned store products as a JSON file, shareable through the app's share provider; null without a store. */
    public Uri getReceiptsExportUri() {
        if (store == null) {
            return null;
        }
        // The same file is overwritten on each export.
        File file = new File(App.getContext().getFilesDir(), "receipts.json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(new JSONArray(ownedProducts).toString());
            return App.getShare().externalUriForURL(file.toURI().toURL());
        } catch (IOException e) {
            App.getLog().w("Receipts export failed: %s", e.getLocalizedMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Session storage
    // ---------------------------------------------------------------------------------------------

    private SignInService.Session loadSession() {
        // A missing key means no session.
        String stored = App.getSharedPreferences().getString(SESSION_KEY, null);
        if (stored == null) {
            return null;
        }
        // token, userInfo and entitlements are required, and any missing one throws JSONException;
        // the reader is then treated as signed out. message is optional, and optString gives ""
        // when it is absent.
        try {
            JSONObject json = new JSONObject(stored);
            Map<String, String> userInfo = new HashMap<>();
            JSONObject info = json.getJSONObject("userInfo");
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                String key = keys.next();
                userInfo.put(key, info.getString(key));
            }
            Set<String> entitlements = new HashSet<>();
            JSONArray array = json.getJSONArray("entitlements");
            for (int i = 0; i < array.length(); i++) {
                entitlements.add(array.getString(i));
            }
            return new SignInService.Session(json.getString("token"), userInfo, entitlements, json.optString("message"));
        } catch (JSONException e) {
            App.getLog().w("Stored session unreadable: %s", e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * A null session removes the key rather than storing an empty value. apply writes
     * asynchronously. If building the JSON fails, the previously stored copy is left unchanged.
     */
    private void saveSession() {
        SignInService.Session s = session;
        if (s == null) {
            App.getSharedPreferences().edit().remove(SESSION_KEY).apply();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("token", s.token);
            json.put("userInfo", new JSONObject(s.userInfo));
            json.put("entitlements", new JSONArray(s.entitlements));
            json.put("message", s.message);
        } catch (JSONException e) {
            return;
        }
        App.getSharedPreferences().edit().putString(SESSION_KEY, json.toString()).apply();
    }
}
