package com.altero.stubs;

/** Lets tests set the billing stand-in to paid (and back); nothing in the app can. */
public final class BillingForTests {
    private BillingForTests() {}

    public static void setPaid(boolean paid) {
        synchronized (StoreBillingService.class) {
            StoreBillingService.paid = paid;
            if (!paid) {
                StoreBillingService.ownedProducts.clear();
            }
        }
    }
}
