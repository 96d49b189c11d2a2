/*
 * Loads a bitmap from imgPath via BitmapLoader with the view's context, suspending.
 */
package com.calnonex.component.melleza.view

import com.calnonex.component.melleza.BitmapLoader

private suspend fun StaticModelCellView.configEditableMediaLayerInputBmpJob(imgPath: String) =
    BitmapLoader.load(context, imgPath)
