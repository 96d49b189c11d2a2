package com.cydelor.store.ui.event;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

/** Posted when a shop package has been unlocked (bought or rewarded). */
public class ClearLockEvent {
    private final ShopResourcePackageV2 resourcePackage;

    public ClearLockEvent(ShopResourcePackageV2 resourcePackage) {
        this.resourcePackage = resourcePackage;
    }

    public ShopResourcePackageV2 getResourcePackage() {
        return resourcePackage;
    }
}
