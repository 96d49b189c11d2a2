package com.cydelor.advanceditor.editbase.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

/** The display of an editor view; it can be shifted while the panels slide in. */
public class ScaledDisplayView extends DisplayView {

    public ScaledDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean offset;
    private int offsetX;
    private int offsetY;

    /** Fits the picture between the panels: dy is the top panel's height less the bottom one's. */
    public void offsetDisplay(int dx, int dy) {
        offset = true;
        offsetX = dx;
        offsetY = dy;
        invalidate();
    }

    public void resetDisplayOffset() {
        offset = false;
        matrix = null;
        invalidate();
    }

    /** The display already ends above the bottom panel (its bottom margin): the picture is kept whole below the top one. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (offset) {
            int top = offsetY + ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
            matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, getWidth(), getHeight()),
                    new RectF(offsetX, top, getWidth() + offsetX, getHeight()), Matrix.ScaleToFit.CENTER);
        }
        super.onDraw(canvas);
    }

    private boolean scaleEnabled = true;

    /** Whether pinch zoom on the display is allowed. */
    public void setEnableScaled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    /** Drops the frame drawn around the picture (the view's background). */
    public void removeBorder() {
        setBackground(null);
    }

    public void resetScale() {
        resetDisplayOffset();
    }

    /** Shows nothing until the engine draws again. */
    public void clear() {
        resetDisplayOffset();
    }
}
