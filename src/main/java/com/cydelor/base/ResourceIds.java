/*
 * Collects the attribute sets of two custom views, CircleRingView and StrokeTextView, as styleable
 * constants. The private constructor blocks instances.
 */
package com.cydelor.base;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * The attribute sets of the base views.
 */
public final class ResourceIds {
    /**
     * The int[] constants are whole attribute sets. Each plain int after one is an index into that
     * set's typed array, so CircleRingView_crRadius picks the crRadius value.
     */
    public static final int[] CircleRingView = R.styleable.BaseCircleRingView;
    public static final int CircleRingView_crRadius = R.styleable.BaseCircleRingView_crRadius;
    public static final int CircleRingView_crSolidColor = R.styleable.BaseCircleRingView_crSolidColor;
    public static final int CircleRingView_crStrokeColor = R.styleable.BaseCircleRingView_crStrokeColor;
    public static final int CircleRingView_crStrokeWidth = R.styleable.BaseCircleRingView_crStrokeWidth;
    public static final int[] StrokeTextView = R.styleable.StrokeTextView;
    public static final int StrokeTextView_strokeColor = R.styleable.StrokeTextView_strokeColor;
    public static final int StrokeTextView_strokeWidth = R.styleable.StrokeTextView_strokeWidth;

    private ResourceIds() {
    }
}
