package com.calnonex.component.stroke

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import com.calnonex.component.base.component.edit.param.StrokeEditParam
import com.calnonex.component.base.component.stroke.IStrokeCallback
import com.calnonex.component.base.component.stroke.IStrokeComponent
import com.calnonex.component.base.component.stroke.IStrokeConfig
import com.calnonex.component.base.component.stroke.StrokeType

/**
 * Draws the outline of a mask's subject: a band of the stroke width just outside its edge, in a
 * colour or filled with a texture, on a transparent picture of the mask's size.
 */
class StrokeComponent : IStrokeComponent {
    private var resultBitmap: Bitmap? = null
    private var callback: IStrokeCallback? = null

    override fun getStrokeResult(): Bitmap? = resultBitmap

    override fun clearRes() {
        resultBitmap = null
    }

    /** The default outline (StrokeConfig's defaults); the outline file is not read. */
    override fun getStrokeWithoutUI(
        maskBitmap: Bitmap, context: Context, rootPath: String, outlinePath: String, finishBlock: (Bitmap) -> Unit
    ) {
        val config = StrokeConfig.Builder(maskBitmap).build()
        finishBlock(drawStroke(maskBitmap, config.strokeType, config.strokeWidth * config.scale, config.color, config.texture))
    }

    override fun getStrokeWithoutUI(strokeEditParam: StrokeEditParam, finishBlock: (Bitmap) -> Unit) {
        strokeEditParam.run {
            finishBlock(drawStroke(inputBitmap, strokeType, strokeWidth * scale, strokeColor, strokeTexture))
        }
    }

    /** Draws the config's outline (on the caller's thread, while its mask is in use) and reports onResultReady. */
    override fun setStrokeConfig(config: IStrokeConfig) {
        val strokeConfig = config as StrokeConfig
        resultBitmap = drawStroke(strokeConfig.mask, strokeConfig.strokeType, strokeConfig.strokeWidth * strokeConfig.scale, strokeConfig.color, strokeConfig.texture)
        callback?.onResultReady()
    }

    override fun strokeWithNewColor(color: Int) {}
    override fun strokeWithNewMask(maskBitmap: Bitmap) {}
    override fun strokeWithNewPaint(paint: Paint) {}
    override fun strokeWithNewType(strokeType: StrokeType) {}
    override fun strokeWithNewStrokeWidth(strokeWidth: Float) {}
    override fun strokeWithTexture(texture: Bitmap) {}
    override fun strokeWithTexture(context: Context, texturePath: String) {}

    override fun setStrokeCallback(callback: IStrokeCallback?) {
        this.callback = callback
    }

    /**
     * The pixels outside the subject (mask alpha 128 or more) and within [width] of it, by a
     * two-pass chamfer distance (3 per step across, 4 diagonally), painted with [texture] tiled or
     * else [color]. NONE gives a transparent picture.
     */
    private fun drawStroke(mask: Bitmap, type: StrokeType, width: Float, color: Int, texture: Bitmap?): Bitmap {
        val w = mask.width
        val h = mask.height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        if (type == StrokeType.NONE || width <= 0f) return out
        val px = IntArray(w * h).also { mask.getPixels(it, 0, w, 0, 0, w, h) }
        val d = IntArray(w * h) { if (Color.alpha(px[it]) >= 128) 0 else Int.MAX_VALUE / 2 }
        fun relax(i: Int, j: Int, step: Int) { if (d[j] + step < d[i]) d[i] = d[j] + step }
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            if (x > 0) relax(i, i - 1, 3)
            if (y > 0) {
                relax(i, i - w, 3)
                if (x > 0) relax(i, i - w - 1, 4)
                if (x < w - 1) relax(i, i - w + 1, 4)
            }
        }
        for (y in h - 1 downTo 0) for (x in w - 1 downTo 0) {
            val i = y * w + x
            if (x < w - 1) relax(i, i + 1, 3)
            if (y < h - 1) {
                relax(i, i + w, 3)
                if (x < w - 1) relax(i, i + w + 1, 4)
                if (x > 0) relax(i, i + w - 1, 4)
            }
        }
        val reach = width * 3
        for (i in px.indices) px[i] = if (d[i] in 1..reach.toInt()) Color.WHITE else Color.TRANSPARENT
        out.setPixels(px, 0, w, 0, 0, w, h)
        val paint = Paint().apply {
            this.color = color
            texture?.let { shader = BitmapShader(it, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) }
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }
        Canvas(out).drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        return out
    }
}
