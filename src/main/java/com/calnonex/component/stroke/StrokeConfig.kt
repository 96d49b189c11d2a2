/*
 * An outline's settings, fixed once built; StrokeComponent casts IStrokeConfig back to this class
 * and uses strokeWidth times scale as the width in pixels.
 */
package com.calnonex.component.stroke

import android.graphics.Bitmap
import android.graphics.Color
import com.calnonex.component.base.component.stroke.IStrokeConfig
import com.calnonex.component.base.component.stroke.StrokeType

/** An outline to draw around the subject of [mask]: its style, width (times the layer's scale), colour or texture. */
class StrokeConfig private constructor(
    val mask: Bitmap,
    val scale: Float,
    val strokeWidth: Float,
    val color: Int,
    val texture: Bitmap?,
    val strokeType: StrokeType
) : IStrokeConfig {

    /**
     * Defaults give a white, untextured DEFAULT outline 10 px wide at scale 1. Each setter returns
     * the builder, so calls chain, and every build() makes a new config over the same mask.
     */
    class Builder(private val mask: Bitmap) {
        private var scale = 1f
        private var strokeWidth = 10f
        private var color = Color.WHITE
        private var texture: Bitmap? = null
        private var strokeType = StrokeType.DEFAULT

        fun setScale(scale: Float) = apply { this.scale = scale }
        fun setStrokeWidth(width: Float) = apply { strokeWidth = width }
        fun setColor(color: Int) = apply { this.color = color }
        fun setTexture(texture: Bitmap?) = apply { this.texture = texture }
        fun setStrokeType(type: StrokeType) = apply { strokeType = type }

        fun build() = StrokeConfig(mask, scale, strokeWidth, color, texture, strokeType)
    }
}
