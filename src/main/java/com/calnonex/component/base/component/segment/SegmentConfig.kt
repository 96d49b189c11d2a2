package com.calnonex.component.base.component.segment

import android.content.Context

/**
 * The segment component's set-up: the colours of the mask, the paint and the cursor, the cursor's
 * size, the segment server and the smoothing of the mask's edge.
 */
class SegmentConfig(
    override var context: Context,
    override var maskColor: Int,
    override var paintColor: Int,
    cursorColor: Int,
    cursorRadius: Float,
    requestUrl: String,
    override var ksize: Int = 0
) : ISegmentConfig {
    override val segmentHost: String = requestUrl
    override var paintSize: Float = cursorRadius
    override var coverColor: Int = cursorColor
    override var route: Int = 0
}
