/*
 * A layered view that shows an original bitmap under a style-transfer result whose image alpha
 * sets the filter strength. setImage supplies the source, renderArtFilter runs StyleTransfer on a
 * background thread and reports on the view's thread, and the caller passes the result to
 * setRenderedBitmap, which shows it and notifies the listener. getRenderedBitmap builds the output
 * for the current strength. Bitmaps held in the fields are recycled by release, and a previous
 * rendered bitmap is recycled when replaced.
 */
package com.cydelor.editor.artfilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydelor.common.utils.DensityUtil;
import com.cydelor.facesegment.FaceSegmentEngine;
import com.cydelor.fxeditor.R;

import java.util.ArrayList;
import java.util.List;

import styletransfer.engine.core.render.api.StyleTransfer;

public class ArtFilterRenderView extends FrameLayout {

    private final ImageView originView;

    private final ImageView renderView;

    private Bitmap image;

    private Bitmap renderedBitmap;

    private Bitmap blendedBitmap;

    private ArtFilterRenderListener renderListener;

    public ArtFilterRenderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.edit_artfilter_render, this, true);
        originView = findViewById(R.id.iv_origin);
        renderView = findViewById(R.id.iv_render);
        // The rendered layer stays hidden until a result is installed.
        renderView.setVisibility(INVISIBLE);
    }

    /**
     * Null and recycled are treated alike, so no recycled bitmap is drawn or returned.
     */
    private static boolean isBitmapInvalid(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    private void recycleRenderedBitmap() {
        if (renderedBitmap != null) {
            renderedBitmap.recycle();
        }
        renderedBitmap = null;
    }

    /**
     * Recycles the source image too, so setImage must be called again before any further rendering
     * or size query.
     */
    public void release() {
        originView.setVisibility(INVISIBLE);
        renderView.setVisibility(INVISIBLE);
        recycleRenderedBitmap();
        if (!isBitmapInvalid(image)) {
            image.recycle();
            image = null;
        }

        if (!isBitmapInvalid(blendedBitmap)) {
            blendedBitmap.recycle();
            blendedBitmap = null;
        }
    }

    public boolean hasRenderedBitmap() {
        return !isBitmapInvalid(renderedBitmap);
    }

    /**
     * Precondition: setImage was given a bitmap; otherwise this throws.
     */
    public int getImageHeight() {
        return image.getHeight();
    }

    public int getImageWidth() {
        return image.getWidth();
    }

    /**
     * Picks the output by alpha: 0 returns the source, 255 returns the rendered bitmap itself, and
     * anything between returns a blend. For example, strength 50 gives alpha 127, so the result is
     * the source with the rendered bitmap drawn over it at about half opacity.
     */
    public Bitmap getRenderedBitmap() {
        if (isBitmapInvalid(renderedBitmap)) {
            return image;
        }

        int alpha = renderView.getImageAlpha();
        if (alpha <= 0) {
            return image;
        }

        if (alpha >= 0xFF) {
            return renderedBitmap;
        }

        // The blend buffer is reused across calls, so a bitmap returned earlier is overwritten by
        // the next blend.
        Bitmap result = blendedBitmap;
        // The cached buffer is reallocated when it is unusable or its size no longer matches the
        // source.
        if (isBitmapInvalid(result) || result.getWidth() != image.getWidth()
                || result.getHeight() != image.getHeight()) {
            result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            blendedBitmap = result;
        }

        Canvas canvas = new Canvas(result);
        // The source is drawn opaque first, so the rendered layer's alpha mixes against it, not
        // against transparency.
        canvas.drawBitmap(image, new Matrix(), null);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        canvas.drawBitmap(renderedBitmap, new Matrix(), paint);

        return result;
    }

    /**
     * 执行艺术画
     */
    public boolean renderArtFilter(final String style, final ArtFilterTaskCallback callback) {
        // Returns false and starts nothing when there is no style or no usable image.
        if (TextUtils.isEmpty(style) || isBitmapInvalid(image)) {
            Log.d("ArtFilterRenderView", "artfx::render failed!! style=" + style);
            return false;
        }

        FaceSegmentEngine faceSegmentEngine = new FaceSegmentEngine(getContext());
        final List<Bitmap> bitmaps = new ArrayList<>();
        bitmaps.add(image);
        // Both callbacks are posted to the view's thread. The result is not installed here, so the
        // caller must hand it to setRenderedBitmap.
        DensityUtil.runInBackground(() -> {
            post(callback::onRenderStart);

            try {
                Bitmap[] result = StyleTransfer.applyStyle(getContext().getApplicationContext(),
                        bitmaps.toArray(new Bitmap[1]), style);
                Bitmap resultBmp = null;
                // An empty result, or the engine handing back the input bitmap itself, counts as a
                // failure and is reported as null.
                if (result == null || result.length <= 0 || result[0] == image) {
                    Log.d("ArtFilterRenderView", "artfx::do art filter failed!!");
                } else {
                    resultBmp = result[0];
                }

                Bitmap finalResultBmp = resultBmp;
                post(() -> callback.onRenderFinished(style, finalResultBmp));
            } catch (IllegalStateException e) {
                post(() -> callback.onRenderFinished(style, null));
            }
        });

        faceSegmentEngine.destroy();
        return true;
    }

    public void setRenderHidden(boolean hide) {
        // Visibility changes only while both bitmaps are usable.
        if (!isBitmapInvalid(renderedBitmap) && !isBitmapInvalid(image)) {
            renderView.setVisibility(hide ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * 显示原图
     */
    public void showOriginalImage() {
        renderView.setVisibility(INVISIBLE);
        // After this, hasRenderedBitmap is false and getRenderedBitmap returns the source.
        recycleRenderedBitmap();
        originView.setImageBitmap(image);
    }

    public void setArtFilterRenderListener(ArtFilterRenderListener listener) {
        renderListener = listener;
    }

    /**
     * 设置艺术滤镜强度
     */
    public void setArtFilterStrength(int progress) {
        // Maps progress 0–100 to alpha 0–255, truncating: 50 gives 127.5, stored as 127.
        int alpha = (int) (progress * 1.0f / 100 * 255);
        renderView.setImageAlpha(alpha);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        originView.setImageBitmap(image);
    }

    /**
     * 设置艺术滤镜数据源
     */
    public void setRenderedBitmap(String path) {
        Bitmap bitmap = null;
        // An unreadable file or a decode that runs out of memory leaves bitmap null, and the
        // current state is kept.
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(path))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (java.io.IOException | OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (!isBitmapInvalid(bitmap)) {
            setRenderedBitmap(bitmap);
        }
    }

    /**
     * 设置艺术滤镜数据源
     */
    public void setRenderedBitmap(Bitmap bitmap) {
        //1、隐藏渲染画布
        renderView.setVisibility(INVISIBLE);
        //2、回收旧数据
        recycleRenderedBitmap();
        //3、cache
        renderedBitmap = bitmap;
        //4、设置数据&显示
        renderView.setImageBitmap(bitmap);
        renderView.setVisibility(VISIBLE);

        // The listener fires only after the new bitmap is set and visible.
        if (renderListener != null) {
            renderListener.onRendered();
        }
    }

    public interface ArtFilterRenderListener {

        void onRendered();
    }

    public interface ArtFilterTaskCallback {

        void onRenderStart();

        void onRenderFinished(String taskId, Bitmap bitmap);
    }
}
