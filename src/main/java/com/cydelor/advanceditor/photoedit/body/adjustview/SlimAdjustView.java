/*
 * An overlay that draws a solid circle at a stored centre and, while a finger is down, a dashed
 * circle at the touch-down point joined to the centre by a line. The host forwards events to
 * onTouchDown, onTouchMove and onTouchUp to change state, and to dispatchTouch to hand the pixel
 * centre and touch-down point to the listener. None of these four methods calls invalidate. The
 * centre is kept as ratios of the full view size, and setScale maps a brush value to the circle
 * radius.
 */
package com.cydelor.advanceditor.photoedit.body.adjustview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.common.utils.DensityUtil;

public class SlimAdjustView extends View {

  private int radius;

  private PointF center = new PointF();
  /**
   * Set only on touch down, so the dashed circle and line stay anchored where the finger first
   * landed.
   */
  private PointF touchPoint = new PointF();

  private float xRatio = 0.0f;
  private float yRatio = 0.0f;
  private float imageScale;

  private Paint circlePaint;
  private Paint touchCirclePaint;
  private Paint linePaint;

  private OnAfinarAdjustListener listener;

  private boolean isTouching = false;
  private boolean isVisible = true;

  public SlimAdjustView(Context context) {
    super(context);
    initPaints();
  }

  private void initPaints() {
    touchCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    touchCirclePaint.setColor(Color.WHITE);
    touchCirclePaint.setStyle(Paint.Style.STROKE);
    touchCirclePaint.setStrokeWidth(DensityUtil.dp2px(this.getContext(), 2.0f));
    touchCirclePaint.setPathEffect(new DashPathEffect(new float[] { 20, 30 }, 0));

    circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    circlePaint.setColor(Color.WHITE);
    circlePaint.setStyle(Paint.Style.STROKE);
    circlePaint.setStrokeWidth(DensityUtil.dp2px(this.getContext(), 2.0f));

    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    linePaint.setColor(Color.WHITE);
    linePaint.setStyle(Paint.Style.FILL);
    linePaint.setStrokeWidth(DensityUtil.dp2px(this.getContext(), 2.0f));

    radius = DensityUtil.dp2px(this.getContext(), 15);

    xRatio = 0.5f;
    yRatio = 0.5f;
  }

  private float getContentHeight() {
    return getHeight() - getPaddingTop() - getPaddingBottom();
  }

  private float getContentWidth() {
    return getWidth() - getPaddingLeft() - getPaddingRight();
  }

  public void reset() {
    xRatio = 0.5f;
    yRatio = 0.5f;
  }

  /**
   * The centre is recomputed from the ratios before each callback, so the listener sees the new
   * centre only if onTouchMove ran first. Actions other than move, up and down are ignored.
   */
  public void dispatchTouch(MotionEvent event) {
    if (listener != null) {
      this.center.x = xRatio * getWidth();
      this.center.y = yRatio * getHeight();

      if (event.getAction() == MotionEvent.ACTION_MOVE) {
        listener.onTouchMove(center, touchPoint);
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        listener.onTouchUp(center, touchPoint);
      } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
        listener.onTouchDown(center, touchPoint);
      }
    }
  }

  public void onTouchMove(MotionEvent event) {
    // The centre jumps to the finger's absolute position. Example: x 150 in a 300px-wide view
    // gives 0.5.
    xRatio = event.getX() / getWidth();
    yRatio = event.getY() / getHeight();
    isVisible = true;
  }

  public void onTouchDown(MotionEvent event) {
    isTouching = true;
    touchPoint.x = event.getX();
    touchPoint.y = event.getY();
  }

  public void onTouchUp(MotionEvent event) {
    isTouching = false;
    // The whole overlay is hidden once the finger lifts, until a later move, refresh or setScale
    // shows it.
    isVisible = false;
  }

  public void hide() {
    isVisible = false;
    invalidate();
  }

  /** Shows the circle again at its place once the view is laid out. */
  public void refresh() {
    isVisible = true;
    invalidate();
  }

  public SlimAdjustView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public SlimAdjustView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (isVisible) {
      center.x = xRatio * getWidth();
      center.y = yRatio * getHeight();
      canvas.drawCircle(center.x, center.y, radius, circlePaint);
      // With no finger down, only the solid circle is drawn.
      if (!isTouching) {
        return;
      }
      canvas.drawCircle(touchPoint.x, touchPoint.y, radius, touchCirclePaint);
      canvas.drawLine(center.x, center.y, touchPoint.x, touchPoint.y, linePaint);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // This is the same aspect fitting as in ReshapeAdjustView: padding on one axis makes the
    // content area match imageScale.
    float viewAspect = (float) getWidth() / getHeight();
    if (viewAspect <= imageScale) {
      int newPadding = (int) ((getHeight() - getWidth() / imageScale) / 2f);
      this.setPadding(0, newPadding, 0, newPadding);
    } else {
      int newPadding = (int) ((getWidth() - getHeight() * imageScale) / 2f);
      this.setPadding(newPadding, 0, newPadding, 0);
    }
    invalidate();
  }

  public void setImageScale(float scale) {
    this.imageScale = scale;
  }

  public void setOnAfinarAdjustLintener(OnAfinarAdjustListener listener) {
    this.listener = listener;
  }

  public void setScale(float scale) {
    isVisible = true;
    // The radius grows 45dp for every 0.2 of scale above 0.1. Example: 0.1 gives 15dp, 0.2 gives
    // 37.5dp and 0.3 gives 60dp. The result is truncated to whole pixels.
    this.radius = (int) (DensityUtil.dp2px(this.getContext(), 15.0f)
        + DensityUtil.dp2px(this.getContext(), 45.0f) * (scale - 0.1f) / 0.2);
    invalidate();
  }

  public interface OnAfinarAdjustListener {
    void onTouchMove(PointF circleCenter, PointF touchPoint);

    void onTouchDown(PointF circleCenter, PointF touchPoint);

    void onTouchUp(PointF circleCenter, PointF touchPoint);
  }
}
