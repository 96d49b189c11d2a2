/*
 * Holds the generated attribute array of the rectangle view and the index of each of its six
 * attributes. @JvmField makes each one a plain static field, so Java code reads it without a
 * getter.
 */
package com.calnonex.component.melleza

import picture.editor.pictureeditor.pics.fx.R

/** The attributes of the static template's selection rectangle (RectView). */
object MelleZaResources {
    @JvmField val styleableRectView: IntArray = R.styleable.MelleZaRectView
    /**
     * Each index is a position within styleableRectView.
     */
    @JvmField val rectViewRectLeft: Int = R.styleable.MelleZaRectView_mzRectLeft
    @JvmField val rectViewRectTop: Int = R.styleable.MelleZaRectView_mzRectTop
    @JvmField val rectViewRectWidth: Int = R.styleable.MelleZaRectView_mzRectWidth
    @JvmField val rectViewRectHeight: Int = R.styleable.MelleZaRectView_mzRectHeight
    @JvmField val rectViewBorderColor: Int = R.styleable.MelleZaRectView_mzBorderColor
    @JvmField val rectViewBorderWidth: Int = R.styleable.MelleZaRectView_mzBorderWidth
}
