/*
 * Answers a package at once when its local folder already has content. Otherwise, or when the call
 * is forced, it downloads the package as a zip through DownloadManager into that folder. Progress,
 * success and failure are passed on to the ShopDownloadListener, and a finished download is also
 * recorded with ResourceStatistics.
 */
package com.cydelor.store.extension.model;

import android.content.Context;

import com.cydelor.advanceditor.editbase.base.ResourceStatistics;
import com.cydelor.common.download.ShopDownloadListener;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

/** Downloads a store package into its local folder (see ResourcePathUtil). */
public class ResourceDownloader {
    private final Context context;

    public ResourceDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Downloads the package unless it is already there (or always, when forced). */
    public void download(final ShopResourcePackageV2 pkg, boolean force, final ShopDownloadListener listener) {
        final String local = ResourcePathUtil.getLocalPath(pkg);
        // Any non-empty folder counts as downloaded, without checking its content, and the answer
        // comes at once on the caller's thread.
        if (!force && ResourcePathUtil.isDownloaded(context, pkg)) {
            listener.onSuccess(local);
            return;
        }
        // The package id keys the download, so a second call for a package already in progress
        // gets no callback. A size of 0 means progress shows only when the server sends a length.
        DownloadManager.getInstance().download(String.valueOf(pkg.getId()), ResourcePathUtil.getOnlinePath(pkg),
                local, 0, DownLoadType.ZIP, new DownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int progress) {
                        listener.onProgress(progress);
                    }

                    @Override
                    public void onFinish(String resDirPath) {
                        // Recorded only on success, on the download thread, before the listener
                        // hears of it.
                        ResourceStatistics.record(pkg.getShoptype(), pkg.getCategory(), pkg.getEventname());
                        listener.onSuccess(resDirPath);
                    }

                    @Override
                    public void onFailure(String error) {
                        listener.onFailure(error);
                    }
                });
    }
}
