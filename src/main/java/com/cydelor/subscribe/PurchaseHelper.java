/*
 * Scans a purchases query result for the first purchase in PURCHASED state whose SKU is in either
 * of the subscribe screen's SKU lists. It returns null when none match.
 */
package com.cydelor.subscribe;

import com.android.billingclient.api.Purchase;

/** Finds, among the store's answer, a paid purchase of one of the subscribe screen's products. */
public class PurchaseHelper {
    private static final PurchaseHelper INSTANCE = new PurchaseHelper();

    public static PurchaseHelper getInstance() {
        return INSTANCE;
    }

    public Purchase findPurchase(Purchase.PurchasesResult result) {
        // A null result or a null purchase list both count as no purchase.
        if (result == null || result.getPurchasesList() == null) return null;
        for (Purchase purchase : result.getPurchasesList()) {
            String sku = purchase.getSku();
            // Pending purchases are skipped by the state test, and the first match in list order
            // is returned.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && (SubscribeActivity.subscriptionSkus.contains(sku) || SubscribeActivity.inAppSkus.contains(sku))) {
                return purchase;
            }
        }
        return null;
    }
}
