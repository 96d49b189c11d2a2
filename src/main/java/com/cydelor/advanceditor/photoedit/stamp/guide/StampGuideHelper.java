/*
 * Switches one guide view between visible and gone; because hide uses GONE, the hidden view also
 * gives up its space in the layout.
 */
package com.cydelor.advanceditor.photoedit.stamp.guide;

import android.view.View;

/** Shows and hides the stamp guide view. */
public class StampGuideHelper {
    private final View guideView;

    public StampGuideHelper(View guideView) {
        this.guideView = guideView;
    }

    public void show() {
        guideView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        guideView.setVisibility(View.GONE);
    }
}
