/*
 * Shows a bitmap that the user drags with one finger and pinches with two, by concatenating
 * imageMatrix onto the canvas before the normal ImageView draw. Touch handlers edit imageMatrix
 * directly; when fingers lift, snapToBounds pushes the image back so it covers the padded area, or
 * resets it if it is too small, sending those changes through MatrixTransformHelper. Touches are
 * refused while that helper is busy, and onMatrixChanged redraws. getCropRect maps the padded area
 * back into bitmap pixels. setImageBitmap must run before touch handling or cropping, since the
 * bitmap size divides the geometry.
 */
package com.cydelor.editor.fixedcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cydelor.common.utils.DensityUtil;

public class ScaledImageView extends ImageView implements MatrixTransformHelper.OnMatrixChangeListener {
    protected int imageHeight;
    protected Matrix imageMatrix = null;
    protected int imageWidth;
    /**
     * Previous positions of pointers 0 and 1, the baseline for the next move delta and pinch span.
     */
    protected float lastX0;
    protected float lastX1;
    protected float lastY0;
    protected float lastY1;
    /**
     * Set on ACTION_DOWN and cleared once a second finger lands, so single-finger moves left over
     * from a pinch are ignored until a new touch starts.
     */
    private boolean touchActive = false;
    protected MatrixTransformHelper transformHelper = null;

    /**
     * Static, so the 50 dp default is converted to pixels once and shared by every instance.
     */
    private static boolean needsDensityInit = true;
    private static int defaultPxSize = 50;

    private void snapToBounds() {
        float[] corners = new float[]{getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()};
        // Builds the untransformed image rectangle: an image with a narrower aspect than the
        // padded area fills its width and is centred on the view height, otherwise it fills the
        // height. For a 1000x1000 view with no padding and a 500x1000 image, the height is 2000,
        // correction is 1000, and the rectangle runs from -500 to 1500.
        if (((float) this.imageWidth) / this.imageHeight < (corners[2] - corners[0]) / (corners[3] - corners[1])) {
            int correction = (int) (((this.imageHeight * (corners[2] - corners[0])) / this.imageWidth) - getHeight());
            corners[1] = -correction / 2;
            corners[3] = getHeight() + correction / 2;
        } else {
            int correction = (int) (((this.imageWidth * (corners[3] - corners[1])) / this.imageHeight) - getWidth());
            corners[0] = -correction / 2;
            corners[2] = getWidth() + correction / 2;
        }
        // mapPoints treats the array as the top-left and bottom-right points and moves them to
        // where the current matrix draws them.
        this.imageMatrix.mapPoints(corners);
        // An image smaller than the padded area in either direction cannot cover it by shifting
        // alone, so it is reset to identity.
        if ((getWidth() - getPaddingLeft()) - getPaddingRight() > corners[2] - corners[0] || (getHeight() - getPaddingTop()) - getPaddingBottom() > corners[3] - corners[1]) {
            resetMatrix();
            return;
        }
        float shiftX = 0.0f;
        float shiftY = 0.0f;
        // Once the size check has passed, at most one side per axis can leave a gap, and the shift
        // closes that gap against its padding edge.
        if (corners[0] > getPaddingLeft()) {
            shiftX = getPaddingLeft() - corners[0];
        } else if (corners[2] < getWidth() - getPaddingRight()) {
            shiftX = (getWidth() - getPaddingRight()) - corners[2];
        }
        if (corners[1] > getPaddingTop()) {
            shiftY = getPaddingTop() - corners[1];
        } else if (corners[3] < getHeight() - getPaddingBottom()) {
            shiftY = (getHeight() - getPaddingBottom()) - corners[3];
        }
        if (Math.abs(shiftX) > 0.0f || Math.abs(shiftY) > 0.0f) {
            // Shifts a copy and hands it to applyMatrix rather than editing imageMatrix in place.
            Matrix m = new Matrix(this.imageMatrix);
            m.postTranslate(shiftX, shiftY);
            applyMatrix(m);
        }
    }

    private float spanRatio(float x1, float y1, float x2, float y2) {
        // Ratio of the current finger distance to the stored one: moving from 100 px apart to 150
        // px apart gives 1.5.
        return (float) (Math.sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2))) / Math.sqrt(((this.lastX0 - this.lastX1) * (this.lastX0 - this.lastX1)) + ((this.lastY0 - this.lastY1) * (this.lastY0 - this.lastY1))));
    }

    private void init() {
        this.imageMatrix = new Matrix();
        this.transformHelper = new MatrixTransformHelper();
        if (needsDensityInit) {
            defaultPxSize = DensityUtil.dp2px(getContext(), defaultPxSize);
            needsDensityInit = false;
        }
    }

    private void applyMatrix(Matrix m) {
        this.transformHelper.applyTransform(this.imageMatrix, m, this);
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        postInvalidate();
    }

    public float getMatrixScale(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        // Index 0 is the horizontal scale entry, which equals the zoom when the matrix has no
        // rotation or skew.
        return values[0];
    }

    protected boolean handleTwoFingerTouch(MotionEvent event) {
        // The cases are the masked codes ACTION_MOVE (2), ACTION_POINTER_DOWN (5) and
        // ACTION_POINTER_UP (6); only pointer indices 0 and 1 are read.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case 2:
                float x1 = event.getX(0);
                float y1 = event.getY(0);
                float x2 = event.getX(1);
                float y2 = event.getY(1);
                // Pans by the average movement of the two fingers before scaling around their
                // midpoint.
                float tx = (((x1 - this.lastX0) + x2) - this.lastX1) / 2.0f;
                float ty = (((y1 - this.lastY0) + y2) - this.lastY1) / 2.0f;
                this.imageMatrix.postTranslate(tx, ty);
                float scl = spanRatio(x1, y1, x2, y2);
                this.imageMatrix.postScale(scl, scl, (x1 + x2) / 2.0f, (y1 + y2) / 2.0f);
                float maxScale = 3.0f;
                // Caps the scale at 3: at 2.4, a 1.5 pinch gives 3.6, so trimScale of 3/3.6 brings
                // it back to 3 around the same midpoint.
                if (getMatrixScale(this.imageMatrix) > maxScale) {
                    float trimScale = maxScale / getMatrixScale(this.imageMatrix);
                    this.imageMatrix.postScale(trimScale, trimScale, (x1 + x2) / 2.0f, (y1 + y2) / 2.0f);
                }
                this.lastX0 = x1;
                this.lastY0 = y1;
                this.lastX1 = x2;
                this.lastY1 = y2;
                break;
            // Records the baseline when the second finger lands, so the first move does not jump.
            case 5:
                this.lastX0 = event.getX(0);
                this.lastY0 = event.getY(0);
                this.lastX1 = event.getX(1);
                this.lastY1 = event.getY(1);
                break;
            case 6:
                snapToBounds();
                break;
        }
        return true;
    }

    protected boolean handleSingleTouch(MotionEvent event) {
        // Uses the unmasked action, with 0 for ACTION_DOWN, 1 for ACTION_UP and 2 for ACTION_MOVE;
        // other actions return false.
        switch (event.getAction()) {
            case 0:
                this.lastX0 = event.getX(0);
                this.lastY0 = event.getY(0);
                break;
            case 1:
                snapToBounds();
                break;
            case 2:
                float x1 = event.getX(0);
                float y1 = event.getY(0);
                this.imageMatrix.postTranslate(x1 - this.lastX0, y1 - this.lastY0);
                this.lastX0 = x1;
                this.lastY0 = y1;
                break;
            default:
                return false;
        }
        return true;
    }

    public RectF getCropRect() {
        float[] corners = new float[]{getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()};
        if (((float) this.imageWidth) / this.imageHeight < (corners[2] - corners[0]) / (corners[3] - corners[1])) {
            int correction = (int) (((this.imageHeight * (corners[2] - corners[0])) / this.imageWidth) - getHeight());
            corners[1] = -correction / 2;
            corners[3] = getHeight() + correction / 2;
        } else {
            int correction = (int) (((this.imageWidth * (corners[3] - corners[1])) / this.imageHeight) - getWidth());
            corners[0] = -correction / 2;
            corners[2] = getWidth() + correction / 2;
        }
        this.imageMatrix.mapPoints(corners);
        // Returns null whenever any padded edge is left uncovered, so a crop never reaches past
        // the bitmap.
        if (corners[0] > getPaddingLeft() || corners[2] < getWidth() - getPaddingRight() || corners[1] > getPaddingTop() || corners[3] < getHeight() - getPaddingBottom()) {
            return null;
        }
        // Converts view pixels to bitmap pixels. In the 500x1000 image example at scale 1,
        // scaleFactor is 0.5 and the crop is (0, 250, 500, 750), the centre square.
        float scaleFactor = this.imageWidth / (corners[2] - corners[0]);
        RectF crop = new RectF();
        crop.left = (getPaddingLeft() - corners[0]) * scaleFactor;
        crop.top = (getPaddingTop() - corners[1]) * scaleFactor;
        crop.right = ((getWidth() - getPaddingRight()) - corners[0]) * scaleFactor;
        crop.bottom = ((getHeight() - getPaddingBottom()) - corners[1]) * scaleFactor;
        return crop;
    }

    public void resetMatrix() {
        applyMatrix(new Matrix());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Concatenating before super.onDraw makes the ImageView's own drawing follow the pan and
        // zoom.
        canvas.concat(this.imageMatrix);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the helper is busy, every event is refused, so finger moves cannot mix with a
        // transform being applied.
        if (this.transformHelper.isBusy()) {
            return false;
        }
        // The base ImageView gets each event first; if it consumes the event, no pan or zoom
        // happens.
        if (super.onTouchEvent(event)) {
            return true;
        }
        boolean handled = false;
        switch (event.getPointerCount()) {
            case 1:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.touchActive = true;
                } else if (!this.touchActive) {
                    return false;
                }
                handled = handleSingleTouch(event);
                break;
            case 2:
                // Clearing the flag makes later single-pointer events in this gesture return false
                // until a new ACTION_DOWN; three or more pointers are not handled.
                if (this.touchActive) {
                    this.touchActive = false;
                }
                handled = handleTwoFingerTouch(event);
                break;
        }
        if (handled) {
            invalidate();
        }
        return handled;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // The bitmap must be non-null; its size feeds the aspect and scale calculations.
        this.imageWidth = bitmap.getWidth();
        this.imageHeight = bitmap.getHeight();
    }

    public ScaledImageView(Context context, AttributeSet atts) {
        super(context, atts);
        init();
    }

    public ScaledImageView(Context context) {
        super(context);
        init();
    }
}
