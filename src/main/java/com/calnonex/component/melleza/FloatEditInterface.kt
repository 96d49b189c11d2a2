package com.calnonex.component.melleza

import com.calnonex.component.base.component.static_edit.FloatSource
import com.calnonex.component.melleza.view.StaticModelCellView
import java.io.File

/**
 * floating resources: the pictures put below and above a layer's subject
 */
interface FloatEditInterface : MelleZaHost {

    /**
     * Shows the source's below picture in the layer's float cells (a path relative to the
     * source's folder is taken from there).
     */
    fun applyFloatSource(source: FloatSource, layerId: String, isEditBmp: Boolean = false) {
        val context = getContext() ?: return
        val cell = getCellViewViaLayerId(layerId) as? StaticModelCellView ?: return
        val below = File(source.belowPath).takeIf { it.isAbsolute } ?: File(source.rootPath, source.belowPath)
        val above = File(source.abovePath).takeIf { it.isAbsolute } ?: File(source.rootPath, source.abovePath)
        BitmapLoader.load(context, below.absolutePath)?.let { cell.frontBitmap = it }
        BitmapLoader.load(context, above.absolutePath)?.let { cell.strokeBitmap = it }
        if (isEditBmp) {
            getParamManager().getParam(layerId).inputBmpPath = below.absolutePath
        }
        cell.displayFloatRes()
    }
}
