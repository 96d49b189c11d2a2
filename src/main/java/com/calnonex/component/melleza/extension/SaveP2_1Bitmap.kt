/*
 * Saves the P2_1 bitmap to a timestamped PNG under cachePath, records the path in
 * editParam.p2_1Path, then releases the bitmap through SizedBitmapLoader.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.cydelor.common.utils.Logger2
import com.calnonex.component.melleza.MelleZaComponent
import com.calnonex.component.melleza.param.LayerEditParam
import bitmaputil.SizedBitmapLoader

fun saveP2_1Bitmap(
    layerId: String, component: MelleZaComponent,
    cachePath: String, p2_1Bmp: Bitmap,
    editParam: LayerEditParam
) {
    Logger2.log(
        "edit_param",
        "save $layerId valid_p2_1 isFromMyStory?=${component.melleZaConfig?.isFromMyStory}"
    )
    val path = "${cachePath}thumb_valid_p2_1_${System.currentTimeMillis()}.png"
    component.saveStrokeBitmap(p2_1Bmp, path)
    editParam.p2_1Path = path
    Logger2.log("edit_param", "save p2_1Job：$path")
    // Runs after the save call, so callers should not use p2_1Bmp once this returns.
    SizedBitmapLoader.releaseBitmap(p2_1Bmp)
}
