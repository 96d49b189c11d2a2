/*
 * Wraps one shared BillingClient for the subscribe screens and fans every billing event out to the
 * registered listeners. init() registers a listener and connects if needed, and a successful
 * connection reports to all listeners before reading the owned subscriptions and in-app products.
 * launchBillingFlow stores the product type so the later asynchronous purchase update can report
 * it. Listeners stay registered until unregister().
 */
package com.cydelor.subscribe.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The legacy screens' Google Play Billing client: connects, reads product details, runs the
 * purchase flow, acknowledges purchases and reads the owned ones, reporting to its listeners.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onInitFinished(boolean isInitSuccess);

        void onQueryInventoryFinished(boolean success, Purchase.PurchasesResult purchasesResult, String type);

        void onPurchaseFinished(boolean isSuccess, int billingResponseCode, Purchase purchase, String type);
    }

    public interface SkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> skuDetailsList);
    }

    private static final BillingManager INSTANCE = new BillingManager();

    /**
     * A copy-on-write list lets a listener unregister itself while being notified, as
     * SubscriptionManager does inside onQueryInventoryFinished.
     */
    private final List<BillingUpdatesListener> listeners = new CopyOnWriteArrayList<>();
    private BillingClient client;
    /**
     * Remembered because onPurchasesUpdated gets no product type of its own; it starts as
     * subscriptions.
     */
    private String purchaseType = BillingClient.SkuType.SUBS;

    public static BillingManager getInstance() {
        return INSTANCE;
    }

    /**
     * The listener is added at most once. The client is built from the application context only on
     * the first call, and only then with pending purchases enabled.
     */
    public synchronized void init(Context context, BillingUpdatesListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        if (client == null) {
            client = BillingClient.newBuilder(context.getApplicationContext()).setListener(this).enablePendingPurchases().build();
        }
        // An already-ready client notifies just this caller and does not query purchases here;
        // only a fresh connection triggers that query.
        if (client.isReady()) {
            listener.onInitFinished(true);
            return;
        }
        connect();
    }

    private void connect() {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                for (BillingUpdatesListener l : listeners) l.onInitFinished(ok);
                // Purchases are read only after a successful setup and after every listener has
                // heard about it.
                if (ok) queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is reported as a failed init; nothing reconnects here, and
                // restorePurchases is the way back.
                for (BillingUpdatesListener l : listeners) l.onInitFinished(false);
            }
        });
    }

    public void unregister(BillingUpdatesListener listener) {
        listeners.remove(listener);
    }

    public void querySkuDetails(List<String> skus, String type, SkuDetailsResponseListener listener) {
        // Without a ready client, or with no SKUs, the listener is answered at once, on the
        // calling thread, with an empty list.
        if (client == null || !client.isReady() || skus.isEmpty()) {
            listener.onSkuDetailsResponse(new ArrayList<>());
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        // The billing result is ignored, and the listener receives whatever list the library hands
        // back.
        client.querySkuDetailsAsync(params, (result, list) -> listener.onSkuDetailsResponse(list));
    }

    public void launchBillingFlow(Activity activity, String type, SkuDetails skuDetails) {
        if (client == null) return;
        // Set before launching so that the purchase update arriving later is reported with this
        // type.
        purchaseType = type;
        BillingResult result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
        // Only a launch that fails at once is reported here; the outcome of a launch that succeeds
        // arrives through onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            for (BillingUpdatesListener l : listeners) l.onPurchaseFinished(false, result.getResponseCode(), null, type);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // Every purchase goes to every listener separately, so two purchases and three listeners
        // make six calls, each marked successful.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                for (BillingUpdatesListener l : listeners) l.onPurchaseFinished(true, code, purchase, purchaseType);
            }
        } else {
            // A cancelled or failed update, or OK with no purchases, reaches each listener once
            // with a null purchase.
            for (BillingUpdatesListener l : listeners) l.onPurchaseFinished(false, code, null, purchaseType);
        }
    }

    /** Reads the owned subscriptions and in-app products. */
    public void queryPurchases() {
        // Returns silently when not connected, so listeners hear nothing.
        if (client == null || !client.isReady()) return;
        // Subscriptions are queried before in-app products, and each result reaches all listeners
        // tagged with its type, even when the response code is not OK.
        for (String type : new String[]{BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP}) {
            Purchase.PurchasesResult result = client.queryPurchases(type);
            boolean ok = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
            for (BillingUpdatesListener l : listeners) l.onQueryInventoryFinished(ok, result, type);
        }
    }

    /** Connects again when the store went away, which reads the owned purchases anew. */
    public void restorePurchases() {
        if (client != null && !client.isReady()) connect();
    }

    public void acknowledgePurchase(Purchase purchase) {
        // Only purchased, not yet acknowledged purchases are sent, and the acknowledgement's
        // result is ignored.
        if (client == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) {
            return;
        }
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                result -> { });
    }
}
