/*
 * A horizontal slider whose fill grows from the middle of the track toward a draggable thumb, read
 * back as a value from 0 to 100. Every layout pass moves the thumb back to the centre and sets
 * startX, the anchor of the fill. Touch moves and setProgress both write thumbPosition and
 * progressX. onDraw clamps the thumb, then draws the track, the fill between startX and the thumb,
 * and the thumb itself. thumbPosition.x is the left edge of the thumb bitmap, while progressX is
 * the thumb centre measured from the left padding, and getProgress turns progressX into a
 * percentage of the content width.
 */
package com.cydelor.advanceditor.photoedit.body.adjustview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.common.utils.DensityUtil;

public class CenterSeekBar extends View {
    /**
     * onStartTrackingTouch fires only when a down lands within grab distance of the thumb.
     * onProgressChanged fires on each move while dragging, always with fromUser true; setProgress
     * never calls it. onStopTrackingTouch fires on up or cancel only if a drag had started.
     */
    public interface OnCenterSeekBarChangeListener {
        void onProgressChanged(int newProgress, boolean fromUser);

        void onStartTrackingTouch(CenterSeekBar centerSeekBar);

        void onStopTrackingTouch(CenterSeekBar centerSeekBar);
    }

    /**
     * Its width is used for clamping and for the half-width offset between the thumb's left edge
     * and its centre.
     */
    private Bitmap thumbBitmap;
    private Drawable progressDrawable;
    private Drawable progressDisableDrawable;
    private Drawable secondaryProgressDrawable;
    private Drawable secondaryProgressDisableDrawable;


    /**
     * Both rects are reused on every draw, so onDraw allocates no new bounds.
     */
    private Rect secondaryBounds = new Rect();
    private Rect progressBounds = new Rect();
    private PointF thumbPosition = new PointF();
    private OnCenterSeekBarChangeListener listener;
    private boolean isDragging = false;
    private PointF lastTouchPoint = new PointF();
    /**
     * Left edge of the thumb when it sits at the track centre. The fill starts here, and a thumb
     * at exactly this x draws no fill.
     */
    private float startX = 0;
    /**
     * Thumb centre minus the left padding, in pixels; onLayout replaces the initial 50.
     */
    private float progressX = 50;

    private void initResources() {
        //滑块的图片
        thumbBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.adedit_bar_thumb
        );
        progressDrawable = getResources().getDrawable(R.drawable.editor_center_progress);
        progressDisableDrawable = getResources().getDrawable(R.drawable.editor_center_progress_disable);
        secondaryProgressDrawable = getResources().getDrawable(R.drawable.editor_center_secondary_progress);
        secondaryProgressDisableDrawable = getResources().getDrawable(R.drawable.editor_center_secondary_progress_disable);

    }

    public CenterSeekBar(Context context) {
        super(context);
        initResources();
    }

    public int getContentHeight() {
        return this.getHeight() - getPaddingBottom() - getPaddingTop();
    }

    public int getContentWidth() {
        return this.getWidth() - getPaddingLeft() - getPaddingRight();
    }

    public CenterSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public CenterSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources();
    }

    /**
     * Example: content width 200 and progressX 150 give 75. The result is clamped to 0..100 and
     * then truncated by callers that cast to int.
     */
    public float getProgress() {
        return Math.max(Math.min(progressX * 100 / getContentWidth(), 100), 0);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Keeps the thumb centre between the left and right content edges, because setProgress
        // writes thumbPosition directly. Example: width 300, paddings 10, thumb 20 gives an
        // allowed x range of 0..280.
        if (thumbPosition.x >= getWidth() - getPaddingRight() - thumbBitmap.getWidth() / 2f) {
            this.thumbPosition.x = getWidth() - getPaddingRight() - thumbBitmap.getWidth() / 2f;
        } else if (thumbPosition.x <= getPaddingLeft() - thumbBitmap.getWidth() / 2f) {
            this.thumbPosition.x = getPaddingLeft() - thumbBitmap.getWidth() / 2f;
        }

        // The track is a 3dp-high strip centred vertically across the content width.
        secondaryBounds.set(getPaddingLeft(), (getHeight() >> 1) -
                DensityUtil.dp2px(getContext(), 1.5f),
                getWidth() - getPaddingRight(), (getHeight() >> 1) + DensityUtil.dp2px(getContext(), 1.5f));
        if (isEnabled()) {
            secondaryProgressDrawable.setBounds(secondaryBounds);
            secondaryProgressDrawable.draw(canvas);
        } else {
            secondaryProgressDisableDrawable.setBounds(secondaryBounds);
            secondaryProgressDisableDrawable.draw(canvas);
        }

        if (thumbPosition.x != startX) {
            float offset = thumbPosition.x - startX;
            // To the right, the fill runs from the track middle to the thumb centre. To the left,
            // it runs from the thumb centre back to the track middle.
            progressX = thumbPosition.x + thumbBitmap.getWidth() / 2f - getPaddingLeft();
            // Example: startX 140, thumb width 20, thumb x 200 gives offset 60 > 0, so the fill
            // runs from 150 to 210.
            progressBounds.set(offset > 0 ? (int) (startX + thumbBitmap.getWidth() / 2f) :
                    (int) thumbPosition.x + thumbBitmap.getWidth() / 2, (getHeight() >> 1) -
                    DensityUtil.dp2px(getContext(), 1.5f),
                    offset > 0 ? (int) thumbPosition.x + thumbBitmap.getWidth() / 2 :
                            (int) (startX + thumbBitmap.getWidth() / 2f), (getHeight() >> 1) +
                    DensityUtil.dp2px(getContext(), 1.5f));
            if (isEnabled()) {
                progressDrawable.setBounds(progressBounds);
                progressDrawable.draw(canvas);
            } else {
                progressDisableDrawable.setBounds(progressBounds);
                progressDisableDrawable.draw(canvas);
            }
        }

        // The thumb is drawn last so it covers the end of the fill; its y comes from onLayout.
        canvas.drawBitmap(thumbBitmap, thumbPosition.x, thumbPosition.y, new Paint(Paint.ANTI_ALIAS_FLAG));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Example: width 300, paddings 10 and thumb 20 give content 280 and startX 140 - 10 + 10 =
        // 140, so the thumb centre is at 150 and progressX 140 reads as 50.
        startX = getContentWidth() / 2f - thumbBitmap.getWidth() / 2f + getPaddingLeft();
        progressX = getContentWidth() / 2;
        thumbPosition.x = startX;
        // Centres the thumb bitmap vertically in the full view height.
        thumbPosition.y = (getHeight() >> 1) - (thumbBitmap.getHeight() >> 1);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    float x = event.getX();
                    float y = event.getY();
                    // The distance is measured from the thumb's top-left corner, not its centre. A
                    // press within 1.5 thumb widths of that corner starts a drag.
                    float d = (float) Math.sqrt(Math.pow(Math.abs(x - thumbPosition.x), 2) + Math.pow(y - thumbPosition.y, 2));
                    if (d <= thumbBitmap.getWidth() * 1.5d) {
                        isDragging = true;
                        lastTouchPoint.x = x;
                        lastTouchPoint.y = y;
                        if (listener != null) {
                            listener.onStartTrackingTouch(this);
                        }
                    }
                    break;
                }
                // Ending the gesture fires onStopTrackingTouch only when a drag actually began,
                // then clears the drag flag.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    lastTouchPoint.x = thumbPosition.x;
                    lastTouchPoint.y = thumbPosition.y;
                    if (isDragging && listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    isDragging = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    if (isDragging) {
                        // The thumb follows the finger's change since the last event, not its
                        // absolute x, so grabbing it off-centre does not make it jump.
                        float deltaX = event.getX() - lastTouchPoint.x;

                        thumbPosition.x = deltaX + thumbPosition.x;
                        if (thumbPosition.x >= getWidth() - getPaddingRight() - thumbBitmap.getWidth() / 2f) {
                            thumbPosition.x = getWidth() - getPaddingRight() - thumbBitmap.getWidth() / 2f;
                        } else if (thumbPosition.x <= getPaddingLeft() - thumbBitmap.getWidth() / 2f) {
                            thumbPosition.x = getPaddingLeft() - thumbBitmap.getWidth() / 2f;
                        }
                        progressX = thumbPosition.x + thumbBitmap.getWidth() / 2f - getPaddingLeft();
                        lastTouchPoint.x = event.getX();
                        lastTouchPoint.y = event.getY();
                        if (listener != null) {
                            listener.onProgressChanged((int) getProgress(), true);
                        }
                    }
                    break;
                }
            }
            // Every event redraws while enabled, whether or not it moved the thumb.
            invalidate();
        }
        // The event is consumed even when disabled, so touches never pass through to views behind.
        return true;
    }

    public void setOnSeekBarChangeListener(OnCenterSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Values outside 0..100 are logged and ignored. The posted action runs later on the UI thread,
     * so it reads the padding and the width as they are when it runs.
     */
    public void setProgress(final int progress) {
        if (progress < 0 || progress > 100) {
            Log.d("CenterSeekBar", "illegal progress");
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                // Example: padding 10, content 280, progress 25 gives a thumb centre at 80, so x
                // is 70 for a 20px thumb, and progressX 70 reads back as 25. The listener is not
                // notified.
                CenterSeekBar.this.thumbPosition.x = getPaddingLeft() + getContentWidth() * progress / 100f - thumbBitmap.getWidth() / 2f;
                progressX = CenterSeekBar.this.getContentWidth() * progress / 100f;
                CenterSeekBar.this.invalidate();
            }
        });
    }
}
