// Stand-in for the face-tune GL texture view (com.cydelor.facetune.gles.GLTextureViewImpl, not
// served): a plain view that draws its renderer's picture fitted in it; queued render-thread
// events run at once on the calling thread.
package com.cydelor.facetune.gles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GLTextureViewImpl extends View implements View.OnTouchListener {
    private EffectRender renderer;
    private int picWidth;
    private int picHeight;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GLTextureViewImpl(Context context) {
        super(context);
    }

    public GLTextureViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(EffectRender renderer) {
        this.renderer = renderer;
    }

    public void setPicSize(int width, int height) {
        picWidth = width;
        picHeight = height;
    }

    public void setHandler(Handler handler) {
    }

    public void setIsCanTouch(boolean canTouch) {
    }

    public void setMoveFlag(boolean move) {
    }

    /** The view's size over the picture's (fitted). */
    public float getScale() {
        if (picWidth == 0 || picHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        return Math.min(1f * getWidth() / picWidth, 1f * getHeight() / picHeight);
    }

    public void queueEvent(Runnable event) {
        event.run();
    }

    public void requestRender() {
        invalidate();
    }

    public void resetTransform() {
        invalidate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void release() {
        renderer = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer == null || renderer.picture == null || renderer.picture.isRecycled()) {
            return;
        }
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, renderer.picture.getWidth(), renderer.picture.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(renderer.picture, m, paint);
    }
}
