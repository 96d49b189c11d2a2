package com.cydelor.editor.cutout

/** The float (sticker and text) of a template layer as the template gave it, to restore it. */
data class FloatItemInfo(
    var layerId: String?,
    var rootDir: String,
    var previewPath: String,
    var stickerLayerPath: String,
    var textLayerPath: String
)
