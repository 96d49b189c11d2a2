package com.cydelor.common.download;

/** Progress of a store package download. */
public interface ShopDownloadListener {
    void onProgress(int progress);

    void onSuccess(String localPath);

    void onFailure(String error);
}
