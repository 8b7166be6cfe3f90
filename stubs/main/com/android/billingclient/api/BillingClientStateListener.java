/*
 * Stand-in for the Play Billing client's BillingClientStateListener (1.x form), which is not served here.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);
    void onBillingServiceDisconnected();
}
