package com.calnonex.component.melleza.bean

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.ILayerModel

/** An editable media layer: its source picture, the picture the template shows, and a thumbnail. */
class LayerModel(val layerId: String) : ILayerModel {
    var layerSrcPath: String? = null
    var layerPath: String? = null
    var thumbBitmap: Bitmap? = null
}
