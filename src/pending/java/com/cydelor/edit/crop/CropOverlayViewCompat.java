/*
 * Shades the area outside the crop window with four rectangles: a top band, a bottom band, and
 * left and right strips between them. The crop edges come from the static Edge coordinates, and
 * the outer bounds come from the rect passed to drawBackground. The paint is created in the
 * constructor and can be recoloured later, which triggers a redraw.
 */
package com.cydelor.edit.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.cydelor.common.utils.Logger2;
import com.cydelor.editor.crop.cropwindow.edge.Edge;

import cropoverlay.BaseCropOverlayView;

import cropstyle.CropStyle;

public class CropOverlayViewCompat extends BaseCropOverlayView {
    private Paint overlayPaint;

    public CropOverlayViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        overlayPaint = CropStyle.createBackgroundPaint(getContext());
    }

    @Override
    protected void drawBackground(Canvas canvas, Rect rect) {
        Logger2.debug("CropOverlayViewCompat", "drawBackground, rect=" + rect);
        final float left = Edge.LEFT.getCoordinate();
        final float top = Edge.TOP.getCoordinate();
        final float right = Edge.RIGHT.getCoordinate();
        final float bottom = Edge.BOTTOM.getCoordinate();

        // The top band runs from one pixel left of and above rect down to a quarter pixel below
        // the crop's top edge.
        canvas.drawRect(rect.left - 1,
                rect.top - 1,
                rect.right,
                top + 0.25f,
                overlayPaint);

        // The bottom band runs from a quarter pixel above the crop's bottom edge down to the
        // bottom of rect.
        canvas.drawRect(rect.left - 1,
                bottom - 0.25f,
                rect.right,
                rect.bottom,
                overlayPaint);

        // The side strips span only from the top edge to the bottom edge, so they meet the two
        // bands without covering them twice.
        canvas.drawRect(rect.left - 1,
                top,
                left,
                bottom,
                overlayPaint);

        canvas.drawRect(right,
                top,
                rect.right,
                bottom,
                overlayPaint);
    }

    @Override
    public void setBackgroundPaintColor(int drawingCacheBackgroundColor) {
        // overlayPaint stays null until initPaint runs after the super constructor, so a call made
        // before then is ignored.
        if (overlayPaint != null) {
            overlayPaint.setColor(drawingCacheBackgroundColor);
            invalidate();
        }
    }
}
