/*
 * Wraps a Play Billing client bound to one Activity. The constructor starts a connection, and once
 * setup reports OK the state listener queries owned in-app and subscription purchases and feeds
 * each one through processPurchaseItem. That method consumes SKUs starting with "donation", and
 * for SKUs starting with "premium" it sets the hasPremium flag and notifies the optional listener.
 * New purchases come back through onPurchasesUpdated, because this object is registered as the
 * client's listener. makeDonation and purchasePremium launch the purchase screen through
 * executeServiceRequest, which runs a request only when the client is ready and otherwise starts a
 * connection.
 */
package org.ixsaro.wavesound;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.Closeable;
import java.util.List;

public class BillingHelper implements PurchasesUpdatedListener, Closeable {
    static final String TAG = BillingHelper.class.getSimpleName();
    final Activity activity;
    private final BillingClient billingClient;
    private final PremiumInAppPurchaseListener premiumInAppPurchaseListener;
    private boolean disconnected;
    private volatile boolean hasPremium;
    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
            if (responseCode == BillingClient.BillingResponse.OK) {
                processPurchases(billingClient.queryPurchases(BillingClient.SkuType.INAPP));
                processPurchases(billingClient.queryPurchases(BillingClient.SkuType.SUBS));
                if (premiumInAppPurchaseListener != null && !hasPremium) {
                    premiumInAppPurchaseListener.onChange(false);
                }
            } else {
                Log.w(TAG, "Billing setup finished code is " + responseCode);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Recorded so that executeServiceRequest starts a new connection before its next
            // request.
            disconnected = true;
            Log.d(TAG, "Disconnected");
        }
    };

    public BillingHelper(@NonNull Activity activity, @Nullable PremiumInAppPurchaseListener premiumInAppPurchaseListener) {
        this.activity = activity;
        // The client is built with this object as its PurchasesUpdatedListener, so results of
        // launched purchase flows arrive in onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        this.premiumInAppPurchaseListener = premiumInAppPurchaseListener;
        billingClient.startConnection(billingClientStateListener);
    }

    private void processPurchases(Purchase.PurchasesResult purchasesResult) {
        // Every purchase is logged whatever the response code, but it is handed on only when the
        // code is OK. A null list does nothing.
        Log.i(TAG, "processPurchases " + purchasesResult.getResponseCode() + " size:" + ((purchasesResult.getPurchasesList() == null) ? "null" : purchasesResult.getPurchasesList().size()));
        if (purchasesResult.getPurchasesList() != null) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                Log.i(TAG, "processPurchases product:" + purchase.getSku());
                if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                    processPurchaseItem(purchase);
                }
            }
        }
    }

    /**
     * A SKU that matches neither prefix is ignored. Consumption goes through
     * executeServiceRequest, so if the client is not ready the consume is dropped and only a
     * connection is started. Nothing shown resets hasPremium to false.
     */
    private void processPurchaseItem(Purchase p) {
        if (p.getSku().startsWith("donation")) {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    billingClient.consumeAsync(p.getPurchaseToken(), new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(@BillingClient.BillingResponse int billingResponseCode, String outToken) {
                            Log.i(TAG, "Product " + p + " consumption. Result:" + billingResponseCode);
                        }
                    });
                }
            });
        }
        if (p.getSku().startsWith("premium")) {
            hasPremium = true;
            if (premiumInAppPurchaseListener != null) {
                premiumInAppPurchaseListener.onChange(true);
            }
        }
    }

    /**
     * Reads the volatile flag written by processPurchaseItem. It stays false until a premium
     * purchase has been processed.
     */
    public boolean hasPremium() {
        return hasPremium;
    }

    @Override
    public void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, @Nullable List<Purchase> purchases) {
        StringBuilder message = new StringBuilder();
        if (purchases == null) {
            message.append(" NONE");
        } else {
            for (final Purchase purchase : purchases) {
                message.append("\n\t").append(purchase.getSku()).append(" ").append(purchase);

                if (responseCode == BillingClient.BillingResponse.OK) {
                    if (purchase.getSku().startsWith("donation")) {
                        billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@BillingClient.BillingResponse int billingResponseCode, String outToken) {
                                Log.i(TAG, "Consumption on " + purchase + ". Result:" + billingResponseCode);
                                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.thank_you, Toast.LENGTH_SHORT).show());
                            }
                        });
                    } else {
                        processPurchaseItem(purchase);
                    }
                }
            }
        }
        Log.i(TAG, "onPurchasesUpdated(" + responseCode + ",...)" + message);
    }

    @Override
    public void close() {
        billingClient.endConnection();
        // Setting the flag after ending the connection means a later request reconnects through
        // executeServiceRequest.
        disconnected = true;
    }

    public void makeDonation() {
        // This SKU starts with the donation prefix, so a completed purchase is consumed and can be
        // bought again.
        initiatePurchaseFlow("donation_1usd", null, BillingClient.SkuType.INAPP);
    }

    public void purchasePremium() {
        // This SKU starts with the premium prefix, so a completed purchase sets hasPremium.
        initiatePurchaseFlow("premium_1w", null, BillingClient.SkuType.SUBS);
    }

    /**
     * Both callers pass a null oldSku.
     */
    private void initiatePurchaseFlow(final String skuId, final String oldSku, final @BillingClient.SkuType String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.Builder b = BillingFlowParams.newBuilder();
                b.setSku(skuId).setOldSku(oldSku).setType(billingType);
                BillingFlowParams flowParams = b.build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    /**
     * The runnable is dropped, not queued, when the client is not ready. Only a connection is
     * started, so the caller must ask again after setup finishes.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (disconnected) {
            billingClient.startConnection(billingClientStateListener);
        }
        if (billingClient.isReady()) {
            runnable.run();
        } else {
            billingClient.startConnection(billingClientStateListener);
        }
    }

    /**
     * Receives true for each premium purchase processed, and false after an OK setup when no
     * premium purchase was seen.
     */
    public static interface PremiumInAppPurchaseListener {
        void onChange(boolean hasPremium);
    }


}
