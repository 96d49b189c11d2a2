/*
 * Segmentation settings: a read-only segmentHost string, plus writable ksize, brush size, colors,
 * route and Context values.
 */
package com.calnonex.component.base.component.segment

import android.content.Context

interface ISegmentConfig {
    val segmentHost: String
    var ksize: Int
    var paintSize: Float
    var paintColor: Int
    var coverColor: Int
    var maskColor: Int
    var route: Int
    var context: Context
}
