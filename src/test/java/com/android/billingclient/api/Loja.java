package com.android.billingclient.api;

/** Test access to the purchases the stand-in store holds. */
public final class Loja {
    private Loja() {
    }

    public static Purchase hold(Purchase purchase) {
        BillingClient.purchases.add(purchase);
        return purchase;
    }

    public static void clear() {
        BillingClient.purchases.clear();
    }
}
