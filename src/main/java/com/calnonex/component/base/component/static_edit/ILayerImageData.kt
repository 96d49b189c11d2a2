package com.calnonex.component.base.component.static_edit

/**
 * An image layer of a template as the editor lists it: id, its cell type (CellTypeEnum's
 * viewType), the layer it refers to, whether the user may replace its image, and the video length
 * for video layers.
 */
interface ILayerImageData {
    val id: String
    val type: String
    val referenceId: String?
    val videoDuration: Long

    /** Where the layer starts in the template's timeline, in ms. */
    val videoStart: Long get() = 0L
    fun canReplace(): Boolean
}
