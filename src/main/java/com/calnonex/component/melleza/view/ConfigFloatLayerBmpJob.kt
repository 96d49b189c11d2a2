/*
 * Loads strokePath via SizedBitmapLoader with the view's context and imageSize, suspending.
 */
package com.calnonex.component.melleza.view

import bitmaputil.SizedBitmapLoader

private suspend fun StaticModelCellView.configFloatLayerBmpJob(strokePath: String) =
    SizedBitmapLoader.load(context, strokePath, imageSize)
