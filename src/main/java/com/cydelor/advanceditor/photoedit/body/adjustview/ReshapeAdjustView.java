/*
 * A circle overlay the user drags to move and resizes with a handle at its lower right, reporting
 * the centre in pixels and the radius as a share of the content diagonal. The host forwards a
 * gesture to onTouchDown, onTouchMove and onTouchUp in that order. Down decides whether the handle
 * or the circle was hit, move changes the radius or the centre ratios, and up reports through the
 * listener and toggles visibility. The centre is stored as ratios of the full view size. onDraw
 * converts those ratios to the pixel center and places the handle, so hit tests use positions from
 * the last draw. onLayout pads the view so its content area has the aspect set by setImageScale.
 */
package com.cydelor.advanceditor.photoedit.body.adjustview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.common.utils.DensityUtil;

public class ReshapeAdjustView extends View {

    public interface OnSexyAdjustListener {
        void onTouchDown();

        void onAdjust(PointF center, float radius);
    }

    /**
     * baseRadius is radius with the effect scale divided out, so setEffectScale can rescale the
     * radius without losing the user's size.
     */
    private float radius, baseRadius;
    /**
     * The handle's touch tolerance equals the height of the handle bitmap.
     */
    private float handleRadius;
    private PointF center, lastTouch;
    private PointF handlePosition;

    private Paint strokePaint, shadowPaint, centerPaint;

    private Bitmap normalBitmap, pressedBitmap;

    private float effectScale;
    private OnSexyAdjustListener listener;

    private float viewAspect;
    private float imageAspect;

    private boolean touchedCircle = false;
    private boolean touchedHandle = false;

    /**
     * These are fractions of the full view height and width, not of the padded content area.
     */
    private float centerYRatio;
    private float centerXRatio;

    private boolean isVisible = true;

    /**
     * isChanged marks a move and isAdjusted a resize during the current gesture. onAdjust fires
     * only if one of them is set, and both are cleared after each report.
     */
    private boolean isChanged = false;
    private boolean isAdjusted = false;

    public ReshapeAdjustView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        effectScale = 1.0f;
        normalBitmap =
                BitmapFactory.decodeResource(getResources(), R.drawable.editor_sexy_adjust_normal);
        pressedBitmap =
                BitmapFactory.decodeResource(getResources(), R.drawable.editor_sexy_adjust_pressed);

        handleRadius = normalBitmap.getHeight();
        handlePosition = new PointF();
        center = new PointF();
        lastTouch = new PointF();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DensityUtil.dp2px(this.getContext(), 2.0f));
        strokePaint.setColor(Color.WHITE);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(0x4D4BA2FF);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(Color.WHITE);

        // Both sizes start at 40dp, matching an effect scale of 1.
        radius = DensityUtil.dp2px(this.getContext(), 40);
        baseRadius = DensityUtil.dp2px(this.getContext(), 40);
        centerXRatio = 0.5f;
        centerYRatio = 0.5f;
    }

    private float getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private float getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    public void onTouchDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        float circleDistance = (float) Math.sqrt(Math.pow(Math.abs(x - center.x), 2) + Math.pow(Math.abs(y - center.y), 2));

        lastTouch.x = event.getX();
        lastTouch.y = event.getY();

        PointF handleCenter = new PointF();
        // The handle hit point is the middle of the handle bitmap drawn at handlePosition.
        handleCenter.x = handlePosition.x + normalBitmap.getWidth() / 2f;
        handleCenter.y = handlePosition.y + normalBitmap.getHeight() / 2f;

        float handleDistance = (float) Math.sqrt(Math.pow(Math.abs(x - handleCenter.x), 2) + Math.pow(Math.abs(y - handleCenter.y), 2));

        // finger on adjust handle
        if (handleDistance <= handleRadius) {
            touchedHandle = true;
        }
        // finger on adjust circle
        else if (circleDistance <= radius) {
            touchedCircle = true;
        }

        listener.onTouchDown();
    }

    public void onTouchMove(MotionEvent event) {
        if (touchedHandle) {
            isAdjusted = true;

            // stepLength is the finger's movement since the last event. Dividing it by the radius
            // makes the resize proportional to the current size.
            float stepLength = (float) Math.sqrt(Math.pow(event.getX() - lastTouch.x, 2) + Math.pow(event.getY() - lastTouch.y, 2));

            float scale = stepLength / radius;
            // Only a step that goes both up and left shrinks the circle; any other step, including
            // a purely horizontal or vertical one, grows it. Example: radius 100 and a 10px step
            // give scale 0.1, so the radius becomes 90 or 110. The result is bounded to
            // 20dp..200dp.
            if ((event.getY() - lastTouch.y) < 0 && (event.getX() - lastTouch.x) < 0) {
                radius = (1 - scale) * radius;
                radius = Math.max(radius, DensityUtil.dp2px(this.getContext(), 20));
                baseRadius = radius / effectScale;
            } else {
                radius = (1 + scale) * radius;
                radius = Math.min(radius, DensityUtil.dp2px(this.getContext(), 200));
                baseRadius = radius / effectScale;
            }
        } else if (touchedCircle) {
            isChanged = true;

            float moveDX = event.getX() - lastTouch.x;
            float moveDY = event.getY() - lastTouch.y;

            // The centre moves by the finger's movement as a fraction of the full view size.
            centerYRatio += moveDY / getHeight();
            centerXRatio += moveDX / getWidth();

        }

        // lastTouch advances on every move, even when neither the handle nor the circle was hit.
        lastTouch.x = event.getX();
        lastTouch.y = event.getY();
    }

    public void onTouchUp(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        float circleDistance = (float) Math.sqrt(Math.pow(Math.abs(x - center.x), 2) + Math.pow(Math.abs(y - center.y), 2));

        PointF handleCenter = new PointF();
        handleCenter.x = handlePosition.x + normalBitmap.getWidth() / 2f;
        handleCenter.y = handlePosition.y + normalBitmap.getHeight() / 2f;

        float handleDistance = (float) Math.sqrt(Math.pow(Math.abs(x - handleCenter.x), 2) + Math.pow(Math.abs(y - handleCenter.y), 2));

        if (listener != null) {
            //with ratio
            // percent = radius / content diagonal. For example, content 300×400 has a diagonal of
            // 500, so radius 100 gives 0.2.
            double normalizedScreenDiagonal =
                    Math.sqrt(Math.pow(getContentHeight(), 2) + Math.pow(getContentWidth(), 2));
            float percent = (float) (radius / normalizedScreenDiagonal);
            if (isChanged || isAdjusted) {
                listener.onAdjust(center, percent);
            }
        }
        // A tap on the handle or the circle only shows the overlay. A tap anywhere else toggles
        // it, so a second outside tap hides it again.
        if (handleDistance <= handleRadius) {
            if (!isVisible) {
                show();
            }
        } else if (circleDistance <= radius) {
            if (!isVisible) {
                show();
            }
        } else {
            if (!isVisible) {
                show();
            } else {
                hide();
            }
        }

        // Clearing these ends the gesture, so the next down hit-tests afresh and onDraw stops
        // drawing the pressed state.
        isChanged = false;
        isAdjusted = false;
        touchedCircle = false;
        touchedHandle = false;
    }

    public void hide() {
        isVisible = false;
        invalidate();
    }

    public void reset() {
        // Forcing isAdjusted makes reset always report when a listener is set. center is updated
        // here so the report carries the reset position.
        isAdjusted = true;
        centerXRatio = 0.5f;
        centerYRatio = 0.5f;
        center.x = getWidth() * centerXRatio;
        center.y = getHeight() * centerYRatio;
        if (listener != null) {
            double normalizedScreenDiagonal =
                    Math.sqrt(Math.pow(getContentHeight(), 2) + Math.pow(getContentWidth(), 2));
            float percent = (float) (radius / normalizedScreenDiagonal);
            if (isChanged || isAdjusted) {
                listener.onAdjust(center, percent);
            }
        }
        isChanged = false;
        isAdjusted = false;
        touchedCircle = false;
        touchedHandle = false;
        invalidate();
    }

    public void show() {
        isVisible = true;
        invalidate();
    }

    /**
     * Returns the live field, so callers see later moves without calling again.
     */
    public PointF getCenter() {
        return center;
    }

    /**
     * This value is relative to the content width, unlike the diagonal-based value sent to
     * onAdjust. Example: radius 80 over content width 400 gives 0.2.
     */
    public float getRadius() {
        return radius / getContentWidth();
    }

    public ReshapeAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ReshapeAdjustView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (isVisible) {
            center.x = getWidth() * centerXRatio;
            center.y = getHeight() * centerYRatio;
            Bitmap bitmap = normalBitmap;
            // Draw frame circle
            canvas.drawCircle(center.x, center.y, radius, strokePaint);

            // radius / √2 puts the handle centre on the circle at the lower-right 45° point.
            // Example: radius 100 gives about 70.7 on each axis. Both offsets use the bitmap
            // height.
            float stickMargin = (float) Math.sqrt(Math.pow(radius, 2) / 2);
            handlePosition.x = center.x + stickMargin - (normalBitmap.getHeight() >> 1);
            handlePosition.y = center.y + stickMargin - (normalBitmap.getHeight() >> 1);

            // Draw inner circle & shadow
            float innerCircleRadius = touchedCircle || touchedHandle ? radius - DensityUtil.dp2px(this.getContext(), 1.0f) : 0f;
            canvas.drawCircle(center.x, center.y, innerCircleRadius, shadowPaint);

            // Draw handle
            if (touchedCircle || touchedHandle) {
                bitmap = pressedBitmap;
            }
            canvas.drawBitmap(bitmap, handlePosition.x, handlePosition.y, new Paint(Paint.ANTI_ALIAS_FLAG));
            canvas.drawCircle(center.x, center.y, DensityUtil.dp2px(this.getContext(), 2.0f), centerPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Example: a 400×800 view with imageAspect 1 has viewAspect 0.5, so it gets 200px of top
        // and bottom padding and a 400×400 content area. setImageScale must run before layout;
        // with imageAspect still 0, the else branch pads half the width on each side.
        viewAspect = (float) getWidth() / getHeight();
        if (viewAspect <= imageAspect) {
            int newPadding = (int) ((getHeight() - getWidth() / imageAspect) / 2f);
            this.setPadding(0, newPadding, 0, newPadding);
        } else {
            int newPadding = (int) ((getWidth() - getHeight() * imageAspect) / 2f);
            this.setPadding(newPadding, 0, newPadding, 0);
        }
        invalidate();
    }

    public void setEffectScale(float scale) {
        // The scale is clamped to 1..4. Example: baseRadius 40 at scale 2 gives a radius of 80.
        scale = Math.max(Math.min(scale, 4.0f), 1.0f);
        effectScale = scale;
        radius = baseRadius * effectScale;
    }

    public void setImageScale(float scale) {
        // A width-to-height ratio, compared with viewAspect in onLayout.
        this.imageAspect = scale;
    }

    public void setOnSexyAdjustListener(OnSexyAdjustListener listener) {
        this.listener = listener;
    }
}
