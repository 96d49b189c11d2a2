/*
 * Copies the engine bitmap and, when allowed, a stroke bitmap, then passes both to
 * component.saveEngineBitmap for the cell view. Each copy is a new mutable ARGB_8888 bitmap, so
 * the save works on copies rather than the inputs.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import android.text.TextUtils
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.melleza.MelleZaComponent
import com.calnonex.component.melleza.param.LayerEditParam

fun saveEngineBitmaps(
    editParam: LayerEditParam,
    cellView: IStaticCellView,
    engineBmp: Bitmap?,
    component: MelleZaComponent
) {
    // A missing or recycled strokeBmp gives null, because a recycled bitmap cannot be copied.
    val engineCopy = if (editParam.strokeBmp?.isRecycled == true || editParam.strokeBmp == null) {
        null
    } else {
        editParam.strokeBmp?.copy(Bitmap.Config.ARGB_8888, true)
    }
    // Styled action types only pass a stroke bitmap when they carry no style result
    val drawCopy = if (!(editParam.stType == ActionType.CARTOON_3D.type ||
        editParam.stType == ActionType.TEC_CARTOON_SMOOTH.type ||
        editParam.stType == ActionType.TEC_CARTOON_3D.type ||
        editParam.stType == ActionType.CLOUDALGO.type ||
        editParam.stType == ActionType.GENDER_CHANGE.type ||
        editParam.stType == ActionType.AGE_CHANGE.type ||
        editParam.stType == ActionType.GAN_STYLE.type ||
        editParam.stType == ActionType.FACE_SWAP.type ||
        editParam.stType == ActionType.FACE_CARTOON_PIC.type) ||
        (TextUtils.isEmpty(editParam.stName) && TextUtils.isEmpty(editParam.stP2_1Path))
    ) {
        // Falls back to the cell view's stroke bitmap only when a stroke path is set, e.g.
        // strokeBmp null but strokeBmpPath non-empty.
        if (engineCopy == null && editParam.strokeBmpPath.isNotEmpty()) {
            cellView.strokeBitmap?.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            engineCopy
        }
    } else {
        null
    }
    // Nothing is saved when engineBmp is null; otherwise the stroke copy is recycled once
    // saveEngineBitmap returns.
    engineBmp?.copy(Bitmap.Config.ARGB_8888, true)?.let {
        component.saveEngineBitmap(it, cellView, drawCopy)
        drawCopy?.recycle()
    }
}
