/*
 * Wraps a SlideView in a FrameLayout and forwards a preview listener to it. The SlideView is
 * created in code with only the Context and added with the FrameLayout default parameters, so it
 * fills the group, and attributes given to the group are not passed on to it.
 */
package com.cydelor.slideplayersdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.slideplayersdk.controller.SlideController;
import com.cydelor.slideplayersdk.listener.PreviewListener;

import java.util.ArrayList;

public class SlideViewGroup extends FrameLayout {

    private SlideView slideView; //view with gl content
    private SlideController controller; //control of view data

    public SlideViewGroup(Context context) {
        this(context, null);
    }

    public SlideViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new ArrayList<>();
        slideView = new SlideView(context);
        addView(slideView);
    }

    public SlideController getController() {
        return controller;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only logs here. The child SlideView gets its own detach callback from the framework, and
        // that is where teardown happens.
        LogUtil.log("SlideViewGroup", "lifecycle-onDetachedFromWindow, self:" + hashCode());
        super.onDetachedFromWindow();
    }

    public void setOnPreviewListener(PreviewListener previewListener) {
        // Goes straight to the SlideView, whose event callback reports preview frames and
        // readiness to this listener.
        if (slideView != null) slideView.setOnPreviewListener(previewListener);
    }

}
