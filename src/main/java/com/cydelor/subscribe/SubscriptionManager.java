package com.cydelor.subscribe;

import android.content.Context;
import android.util.Log;

/**
 * The smallest working form of the legacy subscription sync (part 6 owns billing): with no
 * billing service there is nothing to sync, so the stored purchase state stays as it is.
 */
public class SubscriptionManager {
    private static final SubscriptionManager INSTANCE = new SubscriptionManager();

    public static SubscriptionManager getInstance() {
        return INSTANCE;
    }

    public void syncInfo(Context context) {
        Log.d("SubscriptionManager", "no billing service to sync with");
    }
}
