package com.cydelor.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.calnonex.component.base.component.static_edit.IStaticCellView

/** Bitmap work of the component editor's panels. */
object BitmapHelper {

    /**
     * A panel lets go of [bitmap]: the pictures it holds are the template cells' own (their input,
     * layer and stroke pictures), which the component frees with the cells, so nothing is freed
     * here.
     */
    @JvmStatic
    fun setBitmap(view: EditComponentBaseView, bitmap: Bitmap?) {
    }

    /**
     * Keeps only the cut-out subject of [originBitmap] (in place): the mask of the panel's layer,
     * scaled to the picture. False when the layer has no mask or the picture can't be changed.
     */
    @JvmStatic
    fun applyCutout(view: EditComponentBaseView, originBitmap: Bitmap): Boolean {
        val cell = view.mLayerProvider?.invoke()?.view as? IStaticCellView ?: return false
        val maskPath = cell.maskImgPath
        if (maskPath.isNullOrEmpty() || !originBitmap.isMutable) return false
        val mask = BitmapFactory.decodeFile(maskPath) ?: return false
        val alphaMask = mask.extractAlpha()
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
        Canvas(originBitmap).drawBitmap(Bitmap.createScaledBitmap(alphaMask, originBitmap.width, originBitmap.height, true), 0f, 0f, paint)
        mask.recycle()
        return true
    }
}
