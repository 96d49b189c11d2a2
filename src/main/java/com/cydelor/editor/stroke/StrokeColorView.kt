/*
 * Shows a stroke swatch, either a solid color or a texture bitmap, in one rounded preview image,
 * and copies its enabled state onto its child views. Colors become ColorDrawable instances cached
 * by their int value, so repeated setColor calls with the same color reuse one drawable. setColor,
 * resetColor and setTexture all write into the same preview image, so the last call decides what
 * is shown.
 */
package com.cydelor.editor.stroke

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cydelor.advanceditor.editbase.view.roundedImageView.RoundedImageView as RoundedImageView2
import com.cydelor.fxeditor.R

/**
 * Color View
 *
 */
class StrokeColorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Keyed by the ARGB int; Color.TRANSPARENT is 0, so the entry stored in init is the one
     * setColor finds for transparent.
     */
    private val colorDrawables = SparseArray<ColorDrawable>()

    init {
        // The layout must be inflated before setColor below, because setColor looks up iv_img
        // among the inflated children.
        LayoutInflater.from(context).inflate(R.layout.edit_stroke_color_view, this, true)
        // cache the transparent drawable used as the initial color
        colorDrawables.put(0, ColorDrawable(Color.TRANSPARENT))
        setColor(Color.TRANSPARENT)
    }

    /**
     * Set SolidColor Function
     *
     */
    fun setColor(color: Int) {
        // On a miss a new drawable is created and stored; nothing in this class removes entries,
        // so the cache grows by one per distinct color.
        var drawable = colorDrawables[color] ?: ColorDrawable(color).also { colorDrawables.put(color, it) }
        findViewById<RoundedImageView2>(R.id.iv_img).setImageDrawable(drawable)
    }

    /**
     * Set Enable Function
     *
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // View.setEnabled does not pass the flag on to children, so each child is set directly.
        findViewById<ImageView>(R.id.iv_img_area).isEnabled = enabled
        findViewById<RoundedImageView2>(R.id.iv_img).isEnabled = enabled
        findViewById<TextView>(R.id.tv_name).isEnabled = enabled
    }

    /**
     * Shows the texture bitmap in the preview image.
     *
     */
    fun setTexture(textureBmp: Bitmap?) {
        // This replaces any color drawable; a later setColor or resetColor replaces the texture
        // again.
        findViewById<RoundedImageView2>(R.id.iv_img).setImageBitmap(textureBmp)
    }

    fun resetColor() {
        setColor(Color.TRANSPARENT)
    }
}
