package com.cydelor.common.network.download;

/** How a download ended: its url, and on failure a code (100 unpack failed, 101 already there, 301 refused) and message. */
public interface DownloadCallback {
    void onSuccess(String url);

    void onFail(String url, int errorCode, String msg);
}
