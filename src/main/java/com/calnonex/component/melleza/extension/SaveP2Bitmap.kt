/*
 * Writes the P2 bitmap to a timestamped PNG under cachePath through saveStrokeBitmap and records
 * that path in editParam.p2Path.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.cydelor.common.utils.Logger2
import com.calnonex.component.melleza.MelleZaComponent
import com.calnonex.component.melleza.param.LayerEditParam

fun saveP2Bitmap(
    layerId: String,
    component: MelleZaComponent,
    cachePath: String,
    p2Bmp: Bitmap?,
    editParam: LayerEditParam,
) {
    Logger2.log(
        "edit_param",
        "save $layerId valid_p2 isFromMyStory?=${component.melleZaConfig?.isFromMyStory}"
    )
    val path = "${cachePath}thumb_valid_p2_${System.currentTimeMillis()}.png"
    p2Bmp?.run {
        component.saveStrokeBitmap(this, path)
    }
    // The path is stored even when p2Bmp is null and nothing was written.
    editParam.p2Path = path
}
