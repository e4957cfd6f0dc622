package com.altero.stubs;

import android.app.Activity;

import androidx.annotation.VisibleForTesting;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app store's billing service (product prices, owned purchases, the purchase flow).
 * It answers unpaid: no product is owned and every purchase ends unpaid. Only test code can set it to
 * paid, through setPaidForTests; nothing in the app calls that.
 */
public final class StoreBillingService {

    private static boolean paid = false;
    private static final Set<String> ownedProducts = new HashSet<>();

    /** Test code only: from now on the listed products are owned and purchases end paid. */
    @VisibleForTesting
    public static synchronized void setPaidForTests(String... productIds) {
        paid = true;
        ownedProducts.clear();
        for (String productId : productIds) {
            ownedProducts.add(productId);
        }
    }

    /** Test code only: back to unpaid. */
    @VisibleForTesting
    public static synchronized void resetForTests() {
        paid = false;
        ownedProducts.clear();
    }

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
