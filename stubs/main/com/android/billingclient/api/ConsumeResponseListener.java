/*
 * Stand-in for the Play Billing client's ConsumeResponseListener (1.x form), which is not served here.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken);
}
