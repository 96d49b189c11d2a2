package com.cydelor.editor.cutout

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.IStaticCellView

/** Pictures of a template layer for the editors that work on it. */
object CutoutUtils {

    /** A copy of the photo put in the layer, with its blur (else its last edit), which a filter is applied to, so filters don't stack. */
    @JvmStatic
    fun getLayerBitmap(cell: IStaticCellView): Bitmap? {
        val bitmap = cell.uerInputBmp?.takeUnless { it.isRecycled }
            ?: cell.p2Bitmap?.takeUnless { it.isRecycled }
            ?: cell.frontBitmap?.takeUnless { it.isRecycled }
        return bitmap?.copy(Bitmap.Config.ARGB_8888, true)
    }
}
