/*
 * The host implements six methods. Default aliases forward to them, so a view may call any of
 * those names. Lock questions go to isResourceLocked; shop aliases go to openShop, purchase and
 * confirm aliases to onAdUnlock, and showConfirmDialog to unlockResource.
 */
package com.cydelor.advanceditor.editbase.base;

/**
 * The host's answers about paid resources. Groups: 1 VIP-only, 2 unlockable, 3 the shop entry.
 * The views ask under several names; they all come down to the host's methods.
 */
public interface ResourceListener {
    boolean isResourceLocked(int resId, int groupId);

    void unlockResource(ResourceInfo resInfo, ConfirmCallback callback);

    void openShop(int categoryId);

    void openSubscribe();

    void onAdUnlock(boolean isVideo, ConfirmCallback callback);

    void downloadResourcePage(ResourceInfo shopResInfo, ResourceShopListener listener);

    default boolean isLocked(int resId, int groupId) {
        return isResourceLocked(resId, groupId);
    }

    /**
     * Returns isResourceLocked unchanged, as do checkPermission and checkResource, so true means
     * the resource is locked.
     */
    default boolean isSupport(int resId, int groupId) {
        return isResourceLocked(resId, groupId);
    }

    default boolean checkPermission(int resId, int groupId) {
        return isResourceLocked(resId, groupId);
    }

    default boolean checkResource(int resId, int groupId) {
        return isResourceLocked(resId, groupId);
    }

    /**
     * The inverse of isResourceLocked for the same id and group.
     */
    default boolean isResourceUnlocked(int resId, int groupId) {
        return !isResourceLocked(resId, groupId);
    }

    default boolean isResourceUnlocked(String resourceName, int groupId) {
        // The name is not passed on. The check uses resId -1 with the given group, so every name
        // in a group gets the same answer.
        return !isResourceLocked(-1, groupId);
    }

    default void openResource(int categoryId) {
        openShop(categoryId);
    }

    default void onSubscribeClick() {
        openSubscribe();
    }

    default void requestPurchase(boolean isVideo, ConfirmCallback callback) {
        // This method and the next three pass isVideo and the callback unchanged to onAdUnlock,
        // and the host answers through that callback.
        onAdUnlock(isVideo, callback);
    }

    default void showConfirm(boolean isVideo, ConfirmCallback callback) {
        onAdUnlock(isVideo, callback);
    }

    default void showStoreDialog(boolean isVideo, ConfirmCallback callback) {
        onAdUnlock(isVideo, callback);
    }

    default void requestUnlock(boolean isVideo, ConfirmCallback callback) {
        onAdUnlock(isVideo, callback);
    }

    default void openStore(int categoryId) {
        openShop(categoryId);
    }

    default void showConfirmDialog(ResourceInfo resInfo, ConfirmCallback callback) {
        unlockResource(resInfo, callback);
    }
}
