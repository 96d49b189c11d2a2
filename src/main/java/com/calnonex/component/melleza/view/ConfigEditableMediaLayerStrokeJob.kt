/*
 * Loads the bitmap at staticElement's strokeImgPath after logging that path, and yields null when
 * the path is null or empty.
 */
package com.calnonex.component.melleza.view

import android.util.Log
import com.calnonex.component.melleza.BitmapLoader

/**
 * staticElement must be non-null here, since every access uses !! and would throw.
 */
private suspend fun StaticModelCellView.configEditableMediaLayerStrokeJob() =
    if (staticElement!!.strokeImgPath != null && staticElement!!.strokeImgPath!!.isNotEmpty()) {
        Log.d("edit_param", "staticElement stroke path :${staticElement!!.strokeImgPath}")
        BitmapLoader.load(context, staticElement!!.strokeImgPath)
    } else null
