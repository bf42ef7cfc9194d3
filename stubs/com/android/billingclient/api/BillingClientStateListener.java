/*
 * Stand-in for Google Play Billing (the billing service is not rebuilt here): told when the connection to the store is set up.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
