/*
 * A TextView that stands for one AE text layer. It keeps the layer it is bound to, shows the text,
 * and can draw itself into a bitmap of any requested size.
 */
package com.calnonex.text.component.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.component.text.IAeTextView

/**
 * The editable text of an AE text layer, shown over the video preview while that layer is edited.
 */
class CustomAeTextView(context: Context) : AppCompatTextView(context), IAeTextView {
    private var layer: ILayer? = null

    override fun setTextContent(text: String) {
        setText(text)
    }

    /**
     * Throws NullPointerException if called before setAeTextLayer.
     */
    override fun getAeTextLayer(): ILayer = layer!!

    override fun setVisible(visibility: Int) {
        setVisibility(visibility)
    }

    override fun setSelectStatus(selected: Boolean) {
        isSelected = selected
    }

    override fun getBitmap(dstWidth: Int, dstHeight: Int): Bitmap? {
        // Returns null before the view has a laid-out size, or for a non-positive target size.
        if (width <= 0 || height <= 0 || dstWidth <= 0 || dstHeight <= 0) return null
        val bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Scales so the whole view fills the target: a 200x100 view drawn into 400x50 is stretched
        // 2x across and 0.5x down.
        canvas.scale(dstWidth.toFloat() / width, dstHeight.toFloat() / height)
        draw(canvas)
        return bitmap
    }

    override fun setAeTextLayer(layer: ILayer, isNormalScale: Boolean) {
        this.layer = layer
        // Binding a layer also hides the view. It shows again only through setVisible or a direct
        // visibility change.
        visibility = View.GONE
    }

    override fun setAeTextBackgroundResource(resId: Int) {
        setBackgroundResource(resId)
    }
}
