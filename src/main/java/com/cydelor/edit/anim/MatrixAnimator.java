package com.cydelor.edit.anim;

import android.animation.ValueAnimator;
import android.graphics.Matrix;

/**
 * Moves a matrix to another one over a short animation: each frame the matrix given is set to the
 * blend of its start values and the target's, and the listener hears it; the last frame leaves it
 * equal to the target.
 */
public class MatrixAnimator {
    private static final long DURATION = 200L;

    private ValueAnimator animator;

    public void animate(final Matrix matrix, Matrix target, final MatrixRefreshListener listener) {
        if (isRunning()) {
            animator.cancel();
        }
        final float[] from = new float[9];
        final float[] to = new float[9];
        final float[] now = new float[9];
        matrix.getValues(from);
        target.getValues(to);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                for (int i = 0; i < 9; i++) {
                    now[i] = t >= 1f ? to[i] : from[i] + (to[i] - from[i]) * t;
                }
                matrix.setValues(now);
                if (listener != null) {
                    listener.onRefresh(matrix);
                }
            }
        });
        animator.start();
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }
}
