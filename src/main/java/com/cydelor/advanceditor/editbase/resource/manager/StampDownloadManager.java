/*
 * Gets a stamp category's pictures for the UI: a category with a package URL is first downloaded
 * as a ZIP aimed at its folder, one without goes straight to listing. Whether the download
 * finishes or fails, the folder is scanned and the stamp paths are posted to the main thread,
 * where an empty list becomes onFailure. A generation counter is read when a load starts and
 * checked just before delivery, so cancelAll drops every load still pending.
 */
package com.cydelor.advanceditor.editbase.resource.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydelor.advanceditor.editbase.resource.callback.download.StampLoadCallback;
import com.cydelor.advanceditor.editbase.stamp.Stamp;
import com.cydelor.advanceditor.editbase.stamp.StampCategory;
import com.cydelor.store.extension.model.DownLoadType;
import com.cydelor.store.extension.model.DownloadListener;
import com.cydelor.store.extension.model.DownloadManager;
import com.cydelor.store.extension.model.DownloadPaths;

import java.util.ArrayList;
import java.util.List;

/** Downloads a shop stamp category's package into its folder and lists the stamps found there. */
public class StampDownloadManager {
    /**
     * One shared instance, so cancelAll reaches every load, whichever screen started it.
     */
    private static final StampDownloadManager INSTANCE = new StampDownloadManager();
    /**
     * Callbacks are posted here so listeners always run on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Raised by cancelAll: callbacks of earlier loads are then dropped. */
    private int generation;

    public static StampDownloadManager getInstance() {
        return INSTANCE;
    }

    public synchronized void cancelAll() {
        generation++;
    }

    /**
     * The generation is read under the lock before any work, so a cancelAll made during the
     * download is seen when deliver's post runs.
     */
    public void loadStamps(Context context, final StampCategory category, final StampLoadCallback callback) {
        final int started;
        synchronized (this) {
            started = generation;
        }
        // No package URL means the pictures can only be local, so the folder is listed at once.
        if (category.getPackageNetUrl() == null) {
            deliver(started, category, callback);
            return;
        }
        // The download is named after the category's resId and its target is mRoot, the same
        // folder getStamps scans afterwards.
        String url = DownloadPaths.resolveUrl(context, category.getPackageNetUrl());
        DownloadManager.getInstance().download("stamp_" + category.getResId(), url, category.mRoot, 0,
                DownLoadType.ZIP, new DownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onFinish(String path) {
                        // The folder is scanned rather than the returned path, since getStamps
                        // reads mRoot.
                        deliver(started, category, callback);
                    }

                    @Override
                    public void onFailure(String message) {
                        // A failed download still delivers: pictures already in the folder are
                        // offered, and an empty folder ends in onFailure.
                        deliver(started, category, callback);
                    }
                });
    }

    /**
     * Listing happens on the calling thread; only the verdict and callback run on the main thread.
     */
    private void deliver(final int started, StampCategory category, final StampLoadCallback callback) {
        final List<String> paths = new ArrayList<>();
        for (Stamp stamp : category.getStamps()) {
            paths.add(stamp.getPath());
        }
        main.post(() -> {
            synchronized (this) {
                // Example: a load started at generation 3 and cancelAll raising it to 4 makes
                // started != generation, so nothing is called.
                if (callback == null || started != generation) {
                    return;
                }
            }
            if (paths.isEmpty()) {
                callback.onFailure();
            } else {
                callback.onSuccess(paths);
            }
        });
    }
}
