/*
 * Stand-in for Google Play Billing (the billing service is not rebuilt here): the answer to a product details query.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
