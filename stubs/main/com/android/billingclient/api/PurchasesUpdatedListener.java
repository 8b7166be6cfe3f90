/*
 * Stand-in for the Play Billing client's PurchasesUpdatedListener (1.x form), which is not served here.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
