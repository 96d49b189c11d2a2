package com.calnonex.component.melleza.bean

import com.calnonex.component.base.component.static_edit.ILayerImageData

/**
 * A layer of the template as the editor lists it (see ILayerImageData): its cell type, the time it
 * shows, and the layer it takes its picture from when it is not replaceable itself.
 */
class LayerImgData : ILayerImageData {
    var layerId: String = ""
    var isCanReplace: Boolean = false
    var startTime: Long = 0L
    var durationTime: Long = 0L
    var layerType: String = ""
    var refId: String = ""

    override val id: String get() = layerId
    override val type: String get() = layerType
    override val referenceId: String? get() = refId.ifEmpty { null }
    override val videoDuration: Long get() = durationTime
    override val videoStart: Long get() = startTime
    override fun canReplace(): Boolean = isCanReplace
}
