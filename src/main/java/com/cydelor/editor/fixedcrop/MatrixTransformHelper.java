package com.cydelor.editor.fixedcrop;

import android.graphics.Matrix;

/** Moves an image matrix to a target and tells the view it changed. */
public class MatrixTransformHelper {
    public interface OnMatrixChangeListener {
        void onMatrixChanged(Matrix matrix);
    }

    private boolean busy;

    public void applyTransform(Matrix current, Matrix target, OnMatrixChangeListener listener) {
        busy = true;
        current.set(target);
        if (listener != null) {
            listener.onMatrixChanged(current);
        }
        busy = false;
    }

    public boolean isBusy() {
        return busy;
    }
}
