/*
 * Draws two full-width horizontal lines over an image area, each with a handle bitmap near the
 * right edge, and lets the user drag them to pick the vertical band to stretch; while a handle is
 * dragged, the band is tinted and labelled. Positions are ratios of the content height measured
 * upward, so 0 is the content's bottom edge and 1 its top. upperRatio and lowerRatio hold the
 * chosen band, and updateDrawRatios derives from them, with tallerScale, the draw ratios where the
 * lines appear after stretching. setBmpRatio posts updatePadding, which fits the content area to
 * the image aspect and shows the view. Releasing a dragged handle reports the band to the
 * listener.
 */
package com.cydelor.advanceditor.photoedit.body.adjustview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.common.utils.DensityUtil;

/**
 * 变高
 */
public class TallerAdjustView extends View {
    private TextPaint textPaint;
    private Paint linePaint;
    private Paint maskPaint;
    private Bitmap pressedBitmap;
    private Bitmap normalBitmap;

    private TallerAdjustListener listener;

    /**
     * Selected band in unscaled content ratios; while dragging, the two lines can cross, so
     * readers take the max and min instead of trusting the names.
     */
    private float upperRatio = 0.60f; //上面的线比例(0-1)
    private float lowerRatio = 0.40f; //下面的线比例(0-1)
    /**
     * Line positions after the band is stretched by tallerScale; onDraw uses only these.
     */
    private float upperDrawRatio = 0.60f; //上面端点绘制比例(0-1)
    private float lowerDrawRatio = 0.40f; //下面端点绘制比例(0-1)

    private boolean upperDragging = false;
    private boolean lowerDragging = false;
    /**
     * Band between the two selected lines in view pixels, rebuilt on every touch event and filled
     * only while a handle is dragged.
     */
    private RectF selectRect;
    /**
     * Image width divided by height, used to fit the content area to the image.
     */
    private float bmpRatio = 1f;
    /**
     * Stretch factor for the band, where 1 means no stretch; setTallerScale stores its argument
     * plus one and each ACTION_DOWN resets it to 1.
     */
    private float tallerScale = 1f;
    private String areaText;

    public TallerAdjustView(Context context) {
        this(context, null);
    }

    public TallerAdjustView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public TallerAdjustView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initPaints();
    }

    private boolean active = false;

    /**
     * 隐藏调整区域
     */
    public void hideAdjustArea() {
        active = false;
        invalidate();
    }

    /**
     * 显示调整区域
     */
    public void showAdjustArea() {
        active = true;
        invalidate();
    }

    /**
     * Sends the higher line first and the lower second, whatever order the user left them in.
     */
    private void notifyRatioChanged() {
        if (listener != null) {
            listener.onRatioChanged(Math.max(upperRatio, lowerRatio), Math.min(upperRatio, lowerRatio));
        }
    }

    private void initPaints() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0xFFFFFFFF);
        linePaint.setStrokeWidth(DensityUtil.dp2px(getContext(), 2f));

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(0x4D4BA2FF);
        maskPaint.setStyle(Paint.Style.FILL);

        //文字
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(DensityUtil.dp2px(getContext(), 15f));
        textPaint.setTextAlign(Paint.Align.CENTER);


        normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.editor_taller_stretch_normal);
        pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.editor_taller_stretch_pressed);
        areaText = getResources().getString(R.string.adedit_body_taller_area);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (!active) {
            return;
        }


        // Converts a ratio to a y pixel; for example, with padding 100, content height 1000 and
        // ratio 0.6, top = 100 + 1000 * 0.4 = 500.
        float top = getPaddingTop() + getContentHeight() * (1 - upperDrawRatio);
        float bottom = getPaddingTop() + getContentHeight() * (1 - lowerDrawRatio);

        //绘制区域填充颜色
        if (selectRect != null && (upperDragging || lowerDragging)) {
            canvas.drawRect(selectRect, maskPaint);
            Rect txtRect = new Rect();
            textPaint.getTextBounds(areaText, 0, areaText.length(), txtRect);
            float areaHeight = Math.abs(top - bottom);
            float areaCenterX = getWidth() >> 1;
            // txtRect.top is the negative ascent, so subtracting half of it moves the baseline
            // down by half the text height and centres the label in the band.
            float areaCenterY = Math.min(top, bottom) + areaHeight / 2 - txtRect.top / 2f;
            // The label is skipped when the band is 20dp or less, so it never overflows a thin
            // band.
            if (areaHeight > DensityUtil.dp2px(getContext(), 20f)) {
                canvas.drawText(areaText, areaCenterX, areaCenterY, textPaint);
            }
        }

        //绘制线
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);

        //绘制两边控制点
        float tipHeight = normalBitmap.getHeight();
        if (normalBitmap == null || pressedBitmap == null) {
            return;
        }
        Bitmap upperTip = upperDragging ? pressedBitmap : normalBitmap;
        // The handle's left edge sits 34dp from the right edge, and the next line centres the
        // bitmap on its line.
        float upperLeft = getWidth() - DensityUtil.dp2px(getContext(), 34f);
        float upperTop = top - tipHeight / 2f;
        canvas.drawBitmap(upperTip, upperLeft, upperTop, new Paint(Paint.ANTI_ALIAS_FLAG));

        Bitmap lowerTip = lowerDragging ? pressedBitmap : normalBitmap;
        float lowerLeft = getWidth() - DensityUtil.dp2px(getContext(), 34f);
        float lowerTop = bottom - tipHeight / 2f;
        canvas.drawBitmap(lowerTip, lowerLeft, lowerTop, new Paint(Paint.ANTI_ALIAS_FLAG));

    }

    /**
     * Does nothing until the view has a size. For a 1080x1920 view (ratio 0.5625) and an image
     * ratio of 0.75, bmpHeight = 1080 / 0.75 = 1440 and vPadding = (1920 - 1440) / 2 = 240. When
     * the view is wider than the image, the content uses the full height with no padding.
     */
    private void updatePadding() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float viewRatio = getWidth() * 1f / getHeight();

        //视图比图片更宽时不留边，否则设置上下padding使内容区域与图片比例一致
        if (viewRatio > bmpRatio) {
            setPadding(0, 0, 0, 0);
        } else {
            float bmpWidth = getWidth();
            float bmpHeight = bmpWidth / bmpRatio;
            int vPadding = (int) ((getHeight() - bmpHeight) / 2);
            setPadding(0, vPadding, 0, vPadding);
        }

        active = true;
        invalidate();
    }

    /**
     * The band of height delta grows by tallerScale, so the stretched total is scaleA = 1 + delta
     * * (tallerScale - 1), and dividing by scaleA maps it back into the view. Example: upper 0.6,
     * lower 0.4, scale 1.5 gives delta 0.2 and scaleA 1.1, so upperDraw = 1 - 0.4 / 1.1 ≈ 0.636
     * and lowerDraw = 0.4 / 1.1 ≈ 0.364.
     */
    private void updateDrawRatios() {
        float ratioDelta = Math.abs(upperRatio - lowerRatio);
        float scaleA = tallerScale * ratioDelta + 1 - ratioDelta;

        // Uses whichever line is higher, so upperDrawRatio always holds the top line even when the
        // selected lines have crossed.
        if (upperRatio > lowerRatio) {
            upperDrawRatio = 1 - (1 - upperRatio) / scaleA;
            lowerDrawRatio = lowerRatio / scaleA;
        } else {
            upperDrawRatio = 1 - (1 - lowerRatio) / scaleA;
            lowerDrawRatio = upperRatio / scaleA;
        }
        invalidate();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    public float getBottomRatio() {
        return Math.min(upperRatio, lowerRatio);
    }

    public float getTopRatio() {
        return Math.max(upperRatio, lowerRatio);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are still consumed while disabled, so they do not fall through to views below.
        if (!isEnabled()) {
            return true;
        }

        // A new touch bakes the current stretch into the selection: the drawn positions become the
        // new unscaled band and the scale returns to 1.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            tallerScale = 1f;
            upperRatio = Math.max(upperDrawRatio, lowerDrawRatio);
            lowerRatio = Math.min(upperDrawRatio, lowerDrawRatio);

            // Example: padding 100, content 1000, y 500 gives 1 - 400 / 1000 = 0.6.
            float touchRatio = 1 - (event.getY() - getPaddingTop()) / getContentHeight();
            // Touches more than 5% of the content height outside the content stop any drag;
            // otherwise a handle is grabbed within 4% of its line, and the upper line wins when
            // the touch is near both.
            if (touchRatio < -0.05f || touchRatio > 1.05f) {
                upperDragging = false;
                lowerDragging = false;
            } else if (Math.abs(touchRatio - upperRatio) <= 0.04f) {
                upperRatio = Math.min(1f, Math.max(0f, touchRatio));
                upperDragging = true;
                lowerDragging = false;
                if (listener != null) {
                    listener.onHandleTouched();
                }
            } else if (Math.abs(touchRatio - lowerRatio) <= 0.04f) {
                lowerRatio = Math.min(1f, Math.max(0f, touchRatio));
                upperDragging = false;
                lowerDragging = true;
                if (listener != null) {
                    listener.onHandleTouched();
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float touchRatio = 1 - (event.getY() - getPaddingTop()) / getContentHeight();
            // Moves beyond the content are ignored rather than clamped, so the line stays at its
            // last in-range position.
            if (upperDragging && 0f <= touchRatio && touchRatio <= 1f) {
                upperRatio = touchRatio;
            }
            if (lowerDragging && 0f <= touchRatio && touchRatio <= 1f) {
                lowerRatio = touchRatio;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (upperDragging || lowerDragging) {
                notifyRatioChanged();
            }
            upperDragging = false;
            lowerDragging = false;
        }
        // Uses the unscaled ratios; since the scale was reset on ACTION_DOWN, these match the
        // drawn lines during a drag.
        selectRect = new RectF(0f, getPaddingTop() + getContentHeight() * (1 - upperRatio), getWidth(), getPaddingTop() + getContentHeight() * (1 - lowerRatio));
        updateDrawRatios();
        invalidate();
        return true;
    }

    /**
     * Padding is computed in a posted runnable so that it runs after layout; if the size is still
     * zero, updatePadding returns early.
     */
    public void setBmpRatio(float bmpRatio) {
        this.bmpRatio = bmpRatio;
        post(new Runnable() {
            @Override
            public void run() {
                updatePadding();
            }
        });
    }

    /**
     * 设置监听
     *
     * @param listener Listener
     */
    public void setOnTallerAdjustListener(TallerAdjustListener listener) {
        this.listener = listener;
    }


    /**
     * The caller passes extra stretch, so 0 gives scale 1 (no change) and 0.5 gives 1.5.
     */
    public void setTallerScale(float tallerScale) {
        this.tallerScale = tallerScale + 1f;
        updateDrawRatios();
    }

    /**
     * 变高监听接口
     */
    public interface TallerAdjustListener {
        /**
         * topRatio is always at least the second argument, and both are unscaled content ratios
         * from 0 to 1.
         */
        void onRatioChanged(float topRatio, float lowerRatio);

        void onHandleTouched();
    }

}
