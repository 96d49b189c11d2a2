package com.cydelor.advanceditor.editbase.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cydelor.mediabridgelib.bean.Filter;

import java.util.HashMap;
import java.util.Map;

/** Renders the filter thumbnails of the filter list from a small preview of the picture. */
public class FilterEngine {
    public interface OnRenderEnvAvailableListener {
        void onRenderEnvAvailable();
    }

    public interface OnRenderFinishListener {
        void onRenderFinish(ImageView buttonView, String path, int index, Bitmap result);
    }

    private static final FilterEngine INSTANCE = new FilterEngine();

    private Bitmap preview;
    private final Map<String, Bitmap> thumbs = new HashMap<>();
    private OnRenderFinishListener finishListener;
    private boolean available;

    public static FilterEngine getInstance() {
        return INSTANCE;
    }

    public synchronized void setPreviewBitmap(Bitmap bitmap) {
        preview = bitmap;
        thumbs.clear();
    }

    void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available && preview != null;
    }

    void setOnRenderFinishListener(OnRenderFinishListener listener) {
        finishListener = listener;
    }

    /** The thumbnail already rendered for the filter, or null. */
    public synchronized Bitmap getThumb(Filter filter) {
        return filter == null ? null : thumbs.get(filter.getPath());
    }

    /**
     * Renders the filter over the preview and reports it to the finish listener later, on the main
     * thread, as a render engine does (the list asks while it binds its rows).
     */
    public void requestThumb(final ImageView view, final Filter filter, final int index) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap result = render(filter);
            if (result != null && finishListener != null) {
                finishListener.onRenderFinish(view, filter.getPath(), index, result);
            }
        });
    }

    private synchronized Bitmap render(Filter filter) {
        if (preview == null || filter == null) {
            return null;
        }
        Bitmap cached = thumbs.get(filter.getPath());
        if (cached != null) {
            return cached;
        }
        Bitmap out = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (filter.getColorMatrix() != null) {
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(filter.getColorMatrix())));
        }
        new Canvas(out).drawBitmap(preview, 0, 0, paint);
        thumbs.put(filter.getPath(), out);
        return out;
    }
}
