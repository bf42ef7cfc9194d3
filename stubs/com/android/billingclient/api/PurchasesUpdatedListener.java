/*
 * Stand-in for Google Play Billing (the billing service is not rebuilt here): told of every change to the user's purchases.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
