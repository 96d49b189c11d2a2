package com.cydelor.advanceditor.editbase.base;

import android.view.animation.Animation;

/** An animation listener whose callbacks all default to nothing. */
public class SimpleAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
