/*
 * Singleton that fetches a url into the file fileDir + suffix on a new worker thread, copying it
 * in 16 KB chunks, and reports onSuccess or onFail through a main-thread handler. DownloadManager
 * is told when the transfer starts and when it finishes, and it is asked about cancellation before
 * each chunk is written. Separately, it keeps the sticker passed to setSticker and returns it from
 * getFilterEffect.
 */
package com.cydelor.fxeditor;

import android.os.Handler;
import android.os.Looper;

import com.cydelor.common.network.download.DownloadCallback;
import com.cydelor.common.network.download.DownloadManager;
import com.cydelor.store.sticker.server.response.Sticker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a sticker package to fileDir + suffix; results come on the main thread (failure
 * code 101 when the folder is already there). It also holds the sticker whose filter is applied.
 */
public class StickerDownloader {
    private static final StickerDownloader INSTANCE = new StickerDownloader();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Sticker sticker;

    public static StickerDownloader getInstance() {
        return INSTANCE;
    }

    public void setSticker(Sticker sticker) {
        this.sticker = sticker;
    }

    /** The applied sticker, whose strength drives its filter; null with no sticker. */
    public Sticker getFilterEffect() {
        return sticker;
    }

    public void download(final String url, final String fileDir, final String suffix, final DownloadCallback callback) {
        // Registered before the thread starts; the finally block below pairs it with finish(url)
        // whatever the outcome.
        DownloadManager.start(url);
        new Thread(() -> {
            File archive = new File(fileDir + suffix);
            int code = 0;
            String message = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (conn.getResponseCode() / 100 != 2) {
                    // A non-2xx answer fails without throwing: 403 is reported as 301 and any
                    // other code as itself, e.g. 404 gives code 404 and the message "HTTP 404".
                    code = conn.getResponseCode() == 403 ? 301 : conn.getResponseCode();
                    message = "HTTP " + conn.getResponseCode();
                } else {
                    archive.getParentFile().mkdirs();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(archive)) {
                        byte[] buf = new byte[16 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            // Checked before each chunk is written; cancelling throws, so the
                            // catch below reports it like any other failure.
                            if (DownloadManager.isCancelled(url)) {
                                throw new java.io.IOException("cancelled");
                            }
                            out.write(buf, 0, n);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, cancellation included, gives 101 if fileDir exists as a directory
                // at this point, and 1 otherwise.
                code = new File(fileDir).isDirectory() ? 101 : 1;
                message = e.getMessage();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                DownloadManager.finish(url);
            }
            // Copied into finals so the main-thread lambda can capture them; code 0 means success.
            final int errorCode = code;
            final String msg = message;
            main.post(() -> {
                if (errorCode == 0) {
                    callback.onSuccess(url);
                } else {
                    callback.onFail(url, errorCode, msg);
                }
            });
        }, "sticker-download").start();
    }
}
