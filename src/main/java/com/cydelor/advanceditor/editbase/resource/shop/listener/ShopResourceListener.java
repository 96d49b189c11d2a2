package com.cydelor.advanceditor.editbase.resource.shop.listener;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

import java.util.List;

/**
 * Receives the shop packages of a category. The views listen under four names; the loader calls
 * the first, and each passes on to the next unless a listener overrides it.
 */
public interface ShopResourceListener {
    default void onResourcesLoaded(List<ShopResourcePackageV2> packages, int category) {
        onPackagesLoaded(packages, category);
    }

    default void onPackagesLoaded(List<ShopResourcePackageV2> packages, int category) {
        onShopLoaded(packages, category);
    }

    default void onShopLoaded(List<ShopResourcePackageV2> packages, int category) {
        onShopResourcesLoaded(packages, category);
    }

    default void onShopResourcesLoaded(List<ShopResourcePackageV2> packages, int category) {
    }
}
