package com.cydelor.store.extension.model;

/** Progress of a download made by DownloadManager. */
public interface DownloadListener {
    void onStart();

    void onProgress(int progress);

    void onFinish(String resDirPath);

    void onFailure(String error);
}
