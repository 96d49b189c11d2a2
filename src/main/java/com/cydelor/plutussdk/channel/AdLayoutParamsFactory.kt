/*
 * Builds centred FrameLayout params for an ad view, converting fixed dp sizes to pixels for the
 * current display.
 */
package com.cydelor.plutussdk.channel

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cydelor.common.utils.DensityUtils

fun createLayoutParams(context: Context, viewSize: AdViewSize?): ViewGroup.LayoutParams {
    val width: Int
    val height: Int
    // A RectangleSize gets a fixed 300x250 dp box; null or any other size falls to the full-width
    // 50 dp strip.
    if (viewSize is AdViewSize.RectangleSize) {
        // Define standard banner sizes
        width = DensityUtils.dpToPx(context, 300f)
        height = DensityUtils.dpToPx(context, 250f)
    } else {
        height = DensityUtils.dpToPx(context, 50f)
        width = ViewGroup.LayoutParams.MATCH_PARENT
    }
    return FrameLayout.LayoutParams(width, height).apply {
        gravity = Gravity.CENTER
    }
}
