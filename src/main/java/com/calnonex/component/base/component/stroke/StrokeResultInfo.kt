package com.calnonex.component.base.component.stroke

/**
 * The outline settings saved with a layer's stroke result: the style (StrokeType's value), its
 * colour or texture, whether it is the template's own outline, its width and scale.
 */
class StrokeResultInfo(
    var strokeType: Int?,
    var strokeRes: String?,
    var isDefault: Boolean,
    var strokeWidth: Float?,
    var strokeScale: Float?
) {
    var strokeOutWith: Float? = null
    var rootPath: String = ""
    var strokeOutLine: String = ""
    var strokeResIndex: Int? = null
}
