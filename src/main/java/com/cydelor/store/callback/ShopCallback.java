package com.cydelor.store.callback;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

/** The screen hosting a shop view: it takes the package the user chose. */
public interface ShopCallback {
    default void onPackageSelected(ShopResourcePackageV2 selectedPackage) {
    }
}
