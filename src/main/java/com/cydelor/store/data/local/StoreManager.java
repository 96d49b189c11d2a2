package com.cydelor.store.data.local;

public class StoreManager {
    private static final StoreManager INSTANCE = new StoreManager();
    public static StoreManager getInstance() { return INSTANCE; }
}
