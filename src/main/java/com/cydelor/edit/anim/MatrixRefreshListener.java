package com.cydelor.edit.anim;

import android.graphics.Matrix;

/** Hears each frame of a MatrixAnimator, with the matrix as it stands on that frame. */
public interface MatrixRefreshListener {
    void onRefresh(Matrix matrix);
}
