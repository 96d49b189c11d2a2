package com.cydelor.advanceditor.editbase.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

/** The display of an editor view; it can be shifted while the panels slide in. */
public class ScaledDisplayView extends DisplayView {

    public ScaledDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the picture by the given offset. */
    public void offsetDisplay(int dx, int dy) {
        matrix = new Matrix();
        matrix.setTranslate(dx, dy);
        invalidate();
    }

    public void resetDisplayOffset() {
        matrix = null;
        invalidate();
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
        matrix = null;
        invalidate();
    }
}
