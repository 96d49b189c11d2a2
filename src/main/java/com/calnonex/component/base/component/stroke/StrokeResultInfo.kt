package com.calnonex.component.base.component.stroke

/**
 * The outline settings saved with a layer's stroke result.
 */
class StrokeResultInfo(
    var strokeType: StrokeType,
    var strokeRes: String,
    var strokeWidth: Float,
    var strokeScale: Float?,
    var strokeOutWith: Float?
) {
    var rootPath: String = ""
    var strokeOutLine: String = ""
    var strokeResIndex: Int = 0
}
