// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing 3.x API; the
// one served version lacks Purchase.getSku()). Billing is a store service that can't be had here:
// this client connects at once and answers unpaid. It knows no products and owns no purchases;
// only a test's own calls offer a product (offerProduct) or set a purchase (setPurchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    // The store as a test sets it up: offered products and the purchases the user made.
    private static final Map<String, SkuDetails> offered = new LinkedHashMap<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

    /** For tests: the store sells this product at this price. */
    public static synchronized void offerProduct(String sku, String type, long priceAmountMicros, String currencyCode) {
        String price = currencyCode + " " + String.format(java.util.Locale.ROOT, "%.2f", priceAmountMicros / 1_000_000.0);
        offered.put(sku, new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + priceAmountMicros + ",\"price_currency_code\":\"" + currencyCode + "\"}"));
    }

    /** For tests: the user pays for this product (in the next purchase flow) and owns it. */
    public static synchronized void setPurchase(String sku, String orderId) {
        purchases.put(sku, new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"token-" + orderId + "\",\"purchaseState\":0,\"purchaseTime\":"
                + System.currentTimeMillis() + ",\"quantity\":1,\"acknowledged\":false}", ""));
    }

    /** For tests: an empty store again. */
    public static synchronized void reset() {
        offered.clear();
        purchases.clear();
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library's builder needs a non-null context, and its build()
     * throws IllegalArgumentException without one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Only a missing listener is refused here; the 3.x library's build() also throws
         * IllegalArgumentException unless enablePendingPurchases() was called.
         */
        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The service is ready at once and the listener hears OK on the caller's thread before this
     * returns; the library binds the Play service and calls back later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The listener is called on the caller's thread before this returns, where the library answers
     * asynchronously.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
            return;
        }
        List<SkuDetails> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                SkuDetails details = offered.get(sku);
                if (details != null && details.getType().equals(params.getSkuType())) list.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list);
    }

    /** The purchase flow: paid only for a product whose purchase a test set; else the user leaves unpaid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown, and the update listener hears the outcome before this
        // returns; the library shows the Play purchase screen and reports to the listener
        // afterwards.
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        String sku = params.getSkuDetails().getSku();
        Purchase paid;
        synchronized (BillingClient.class) {
            if (!offered.containsKey(sku)) return result(BillingResponseCode.ITEM_UNAVAILABLE, "unknown product " + sku);
            paid = purchases.get(sku);
        }
        if (paid == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "not paid"), null);
        } else {
            List<Purchase> list = new ArrayList<>();
            list.add(paid);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list);
        }
        return result(BillingResponseCode.OK, "");
    }

    /** The purchases the user owns of one type. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : purchases.values()) {
                SkuDetails details = offered.get(p.getSku());
                if (details != null && details.getType().equals(skuType)) list.add(p);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), list);
    }

    /**
     * Unlike the library, this neither answers SERVICE_DISCONNECTED when not connected nor marks
     * the stored purchase acknowledged, so isAcknowledged() on it stays false.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(result(find(params.getPurchaseToken()) == null
                ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK, ""));
    }

    /** Consuming an in-app product ends its ownership. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        // No readiness check here either; the library answers SERVICE_DISCONNECTED when not
        // connected.
        Purchase owned = find(params.getPurchaseToken());
        synchronized (BillingClient.class) {
            if (owned != null) purchases.remove(owned.getSku());
        }
        responseListener.onConsumeResponse(result(owned == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK, ""),
                params.getPurchaseToken());
    }

    private static synchronized Purchase find(String token) {
        for (Purchase p : purchases.values()) {
            if (p.getPurchaseToken().equals(token)) return p;
        }
        return null;
    }
}
