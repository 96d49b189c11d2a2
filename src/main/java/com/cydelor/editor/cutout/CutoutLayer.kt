package com.cydelor.editor.cutout

import android.view.View
import com.calnonex.component.base.component.static_edit.IStaticCellView

/** An editable layer of a cutout template: its id, its cell view and that view's type. */
class CutoutLayer {
    var layerId: String? = null
    var view: View? = null
    var viewType: String? = null
    var layerPath: String? = null

    /** The mask of the cut-out subject of this layer once it was saved, else the layer's picture. */
    fun getCutoutPath(): String? = (view as? IStaticCellView)?.let { it.maskImgPath ?: it.staticElement?.localImageSrcPath } ?: layerPath
}
