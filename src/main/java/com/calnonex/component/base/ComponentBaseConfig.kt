package com.calnonex.component.base

/**
 * Sizes shared by the edit components: the size of the template view on screen, the preview
 * scale, and the aspect ratio (width / height) of the template being edited.
 */
object ComponentBaseConfig {
    @JvmField var viewWidth = 0
    @JvmField var viewHeight = 0
    @JvmField var previewScaleWith = 1f
    @JvmField var previewScaleHeight = 1f
    @JvmField var aspectRatio = 0.5625f

    @JvmStatic
    fun setViewSize(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        if (width > 0 && height > 0) aspectRatio = width.toFloat() / height
    }
}
