/*
 * Draws a bitmap scaled to the view's full width and shows a window of it that is as tall as the
 * view; dragging up or down moves that window. onSizeChanged and setImageBitmap each recompute the
 * source rectangle in bitmap pixels, and touch moves shift its top edge by the drag distance,
 * clamped to the bitmap.
 */
package com.cydelor.store.ui.wideget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalScrollImageView extends View {

    private Bitmap bitmap = null;

    // bitmap尺寸
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;

    //当前view尺寸
    private int viewWidth = 0;
    private int viewHeight = 0;

    // 滚动的偏移
    private float scrollOffset = 0;

    // 裁剪后高度
    private float scaledHeight = 0;

    // 上次点击的y位置
    private float lastTouchY = 0;

    // 绘制裁剪的bitmap区域
    private Rect srcRect = null;
    // 绘制bitmap的view区域
    private RectF dstRect = null;


    public VerticalScrollImageView(Context context) {
        super(context);
        initRects();
    }

    public VerticalScrollImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalScrollImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRects();
    }

    /**
     * The window height is computed with integer arithmetic: a 1080x1920 view over a 540x2000
     * bitmap gives 1920*540/1080 = 960 rows, which leaves 2000-960 = 1040 rows to scroll.
     * Returning early while any size is zero also avoids dividing by a zero view width.
     */
    private void updateSrcRect() {

        // 未初始化完，返回
        if (viewWidth == 0 || viewHeight == 0 || bitmapWidth == 0 || bitmapHeight == 0)
            return;

        // 按照view的宽高比和bitmap的宽高比相等的原则，算出bitmap裁剪后的高度
        scaledHeight = viewHeight * bitmapWidth / viewWidth;

        // 更新bitmap裁剪区域
        srcRect.set(0, (int) scrollOffset, bitmapWidth, (int) (scrollOffset + scaledHeight));
    }

    private void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;

        // 更新绘制bitmap的view区域
        dstRect = new RectF(0, 0, viewWidth, viewHeight);

        // The current scroll offset is kept, so a resize shows the same top row with a new window
        // height.
        updateSrcRect();
    }

    private void initRects() {
        srcRect = new Rect();
        dstRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null && !bitmap.isRecycled()) {
            // 绘制bitmap
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setViewSize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // All events return true, so this view keeps the whole gesture, including the moves that
        // follow ACTION_DOWN.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 第一次点击，更新y位置
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:

                // 移动
                float currentY = event.getY();
                // Dragging the finger up gives a negative delta, which raises the offset and shows
                // lower parts of the bitmap.
                float deltaY = currentY - lastTouchY;

                // 更新偏移量
                scrollOffset -= deltaY;

                // 最小的偏移量
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                // 最大的偏移量
                // (never below 0: a bitmap shorter than the view stays at its top)
                if (scrollOffset > (bitmapHeight - scaledHeight)) {
                    scrollOffset = Math.max(0, bitmapHeight - scaledHeight);
                }

                // 更新bitmap裁剪区域
                srcRect.set(0, (int) scrollOffset, bitmapWidth, (int) (scrollOffset + scaledHeight));
                lastTouchY = currentY;
                break;
        }

        // Redraws after every touch event, including down and up, which do not change the window.
        invalidate();
        return true;
    }

    /**
     * 设置图像
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            // A null bitmap is ignored, so the previous image and offset stay in place.
            return;
        }

        this.bitmap = bitmap;
        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();
        // A new image always starts at its top.
        scrollOffset = 0;
        updateSrcRect();
        invalidate();
    }

    /**
     * 设置图像
     */
    public void setImageResource(int resourceId) {
        // Decodes the full-size resource, and the scaling is left to drawing.
        this.setImageBitmap(BitmapFactory.decodeResource(getResources(), resourceId));
    }
}
