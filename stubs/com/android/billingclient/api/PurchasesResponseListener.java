/*
 * Stand-in for Google Play Billing (the billing service is not rebuilt here): the answer to a purchases query.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
