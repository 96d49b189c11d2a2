/*
 * Suspending StaticModelCellView extension that returns the view's p2Bitmap unchanged.
 */
package com.calnonex.component.melleza.view

private suspend fun StaticModelCellView.changeImageSizeBmpJob() = p2Bitmap
