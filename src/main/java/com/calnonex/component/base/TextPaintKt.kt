/*
 * Gives a TextPaint's line height as descent minus ascent, where ascent is negative.
 */
package com.calnonex.component.base

import android.text.TextPaint

fun TextPaint.getTextHeight(): Float {
    return fontMetrics.descent - fontMetrics.ascent
}
