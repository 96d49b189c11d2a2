package com.calnonex.component.melleza

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.FloatSource
import com.calnonex.component.melleza.view.StaticModelCellView
import java.io.File

/**
 * floating resources: the pictures put below and above a layer's subject
 */
interface FloatEditInterface : MelleZaHost {

    /**
     * Draws the source's parts in the layer's float cell, each a folder with its picture
     * (thumb.png; a path relative to the source's folder is taken from there): the below part
     * with the front layer's subject cut out of it (as the front cell shows it, cropped to fill),
     * so that the subject shows over it, and the above part over the subject.
     */
    fun applyFloatSource(source: FloatSource, layerId: String, isEditBmp: Boolean = false) {
        val context = getContext() ?: return
        val cell = getCellViewViaLayerId(layerId) as? StaticModelCellView ?: return
        val below = File(File(source.belowPath).takeIf { it.isAbsolute } ?: File(source.rootPath, source.belowPath), "thumb.png")
        val above = File(File(source.abovePath).takeIf { it.isAbsolute } ?: File(source.rootPath, source.abovePath), "thumb.png")
        val picture = Bitmap.createBitmap(cell.width, cell.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        val whole = Rect(0, 0, cell.width, cell.height)
        BitmapLoader.load(context, below.absolutePath)?.let { canvas.drawBitmap(it, null, whole, null) }
        getRootView()?.modelCells?.firstOrNull { it.viewType == CellTypeEnum.FRONT.viewType }?.frontBitmap?.let {
            val scale = maxOf(cell.width / it.width.toFloat(), cell.height / it.height.toFloat())
            val fill = Matrix().apply { setScale(scale, scale); postTranslate((cell.width - it.width * scale) / 2, (cell.height - it.height * scale) / 2) }
            canvas.drawBitmap(it, fill, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) })
        }
        BitmapLoader.load(context, above.absolutePath)?.let { canvas.drawBitmap(it, null, whole, null) }
        cell.frontBitmap = picture
        if (isEditBmp) {
            getParamManager().getParam(layerId).inputBmpPath = below.absolutePath
        }
        cell.displayFloatRes()
    }
}
