package com.cydelor.store.data.local;

import android.content.Context;

import com.cydelor.store.extension.model.ResourcePathUtil;

/** Prepares the store's folders when the legacy application starts. */
public class StoreManager {
    private static final StoreManager INSTANCE = new StoreManager();

    public static StoreManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        ResourcePathUtil.init(context);
    }
}
