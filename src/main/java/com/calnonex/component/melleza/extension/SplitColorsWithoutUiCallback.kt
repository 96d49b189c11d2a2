/*
 * Handles the split-colors bitmap made for one layer and ignores it when its key no longer matches
 * the layer's task uid. Otherwise the bitmap becomes view.p2Bitmap, the auto-action check runs
 * with a successful ActionResult, and then both source bitmaps and the result go to
 * SizedBitmapLoader.processBitmaps.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.MelleZaComponent
import bitmaputil.SizedBitmapLoader

internal class SplitColorsWithoutUiCallback(
    private val component: MelleZaComponent,
    private val view: IStaticCellView,
    private val list: ArrayList<IAction>,
    private val action: IAction,
    private val firstBitmap: Bitmap,
    private val secondBitmap: Bitmap
) : (Bitmap, String?) -> Unit {
    override fun invoke(splitColorsBitmap: Bitmap, key: String?) {
        // Only handle the result of the layer's current task.
        if (key != component.getTaskUid(view.layerId)) {
            return
        }
        // This is set before checkAutoActions runs, so any read of view.p2Bitmap during that call
        // sees the new bitmap.
        view.p2Bitmap = splitColorsBitmap
        component.checkAutoActions(
            view,
            list,
            ActionResult(true, action)
        )
        // This runs only after the auto-action check returns and is skipped, like every other
        // step, for stale keys.
        SizedBitmapLoader.processBitmaps(firstBitmap, secondBitmap, splitColorsBitmap)
    }
}
