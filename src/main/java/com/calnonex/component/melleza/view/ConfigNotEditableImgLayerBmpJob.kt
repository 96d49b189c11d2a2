/*
 * Loads imgPath via SizedBitmapLoader with the view's context and imageSize, suspending.
 */
package com.calnonex.component.melleza.view

import bitmaputil.SizedBitmapLoader

private suspend fun StaticModelCellView.configNotEditableImgLayerBmpJob(imgPath: String) =
    SizedBitmapLoader.load(context, imgPath, imageSize)
