package com.cydelor.store.ui.event;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

public class ClearLockEvent {
    public ShopResourcePackageV2 getResourcePackage() { return null; }
}
