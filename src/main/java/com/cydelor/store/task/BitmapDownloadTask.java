/*
 * Downloads and decodes one picture on a new background thread for each start call, then posts it
 * to the image view's UI thread. The view is held weakly, so a pending task does not keep a
 * discarded view alive. cancel only stops the result from being shown; it does not stop the
 * download.
 */
package com.cydelor.store.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/** Loads a picture from a URL off the UI thread and shows it in its image view. */
public class BitmapDownloadTask {
    private final WeakReference<ImageView> target;
    private final String url;
    /**
     * Volatile so that a cancel made on the UI thread is seen by the download thread.
     */
    private volatile boolean cancelled;

    public BitmapDownloadTask(ImageView target, String url) {
        this.target = new WeakReference<>(target);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void start() {
        new Thread(() -> {
            Bitmap bitmap = null;
            // A network error or undecodable data leaves bitmap null, and nothing is shown.
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
            final Bitmap result = bitmap;
            ImageView view = target.get();
            // Checked before posting, so a cancel that comes after this check still lets the
            // picture appear.
            if (!cancelled && view != null && result != null) {
                view.post(() -> view.setImageBitmap(result));
            }
        }, "bitmap-download").start();
    }

    public void cancel() {
        cancelled = true;
    }
}
