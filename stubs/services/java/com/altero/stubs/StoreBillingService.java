package com.altero.stubs;

import android.app.Activity;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app store's billing service (product prices, owned purchases, the purchase flow).
 * It answers unpaid: no product is owned and every purchase ends unpaid.
 */
public final class StoreBillingService {

    // Package-private: only test code in this package sets them; nothing in the app does.
    static boolean paid = false;
    static final Set<String> ownedProducts = new HashSet<>();

    public boolean isAvailable() {
        return true;
    }

    /** Localised price of each known product. */
    public Map<String, String> queryPrices(Collection<String> productIds) {
        Map<String, String> prices = new HashMap<>();
        for (String productId : productIds) {
            prices.put(productId, NumberFormat.getCurrencyInstance().format(1.99));
        }
        return prices;
    }

    public Set<String> queryOwnedProducts() {
        synchronized (StoreBillingService.class) {
            return new HashSet<>(ownedProducts);
        }
    }

    /** Runs the purchase flow; true when the product is owned afterwards. */
    public boolean purchase(Activity activity, String productId) {
        synchronized (StoreBillingService.class) {
            if (paid) {
                ownedProducts.add(productId);
            }
            return ownedProducts.contains(productId);
        }
    }
}
