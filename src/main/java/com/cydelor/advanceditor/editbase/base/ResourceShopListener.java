package com.cydelor.advanceditor.editbase.base;

/** Progress of a resource package downloaded from the shop for an editor view. */
public interface ResourceShopListener {
    default void onDownloadProgress(int progress) {
    }

    void onDownloadSucceed();

    void onDownloadFailed(String error);
}
