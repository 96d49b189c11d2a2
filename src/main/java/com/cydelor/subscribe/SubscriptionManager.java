package com.cydelor.subscribe;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.subscribe.billing.BillingManager;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Brings the legacy purchase state in line with the store at the start: purchased while the store
 * owns one of the subscribe products; a paying user leaves the "IAPtrendUser" messages topic.
 */
public class SubscriptionManager implements BillingManager.BillingUpdatesListener {
    private static final SubscriptionManager INSTANCE = new SubscriptionManager();

    public static SubscriptionManager getInstance() {
        return INSTANCE;
    }

    public void syncInfo(Context context) {
        BillingManager.getInstance().init(context, this);
    }

    @Override
    public void onInitFinished(boolean isInitSuccess) {
        if (isInitSuccess) BillingManager.getInstance().queryPurchases();
    }

    @Override
    public void onQueryInventoryFinished(boolean success, Purchase.PurchasesResult purchasesResult, String type) {
        if (!success || !"subs".equals(type)) return;
        boolean purchased = PurchaseHelper.getInstance().findPurchase(purchasesResult) != null;
        AppConfig.getInstance().setPurchased(purchased);
        if (purchased) FirebaseMessaging.getInstance().unsubscribeFromTopic("IAPtrendUser");
        BillingManager.getInstance().unregister(this);
    }

    @Override
    public void onPurchaseFinished(boolean isSuccess, int billingResponseCode, Purchase purchase, String type) {
    }
}
