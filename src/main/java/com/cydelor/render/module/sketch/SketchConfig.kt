package com.cydelor.render.module.sketch

import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.component.sketch.ISketchConfig

/**
 * Set-up of the sketch component: the one-pixel container, whether the border shows at first, the
 * source and effect bitmaps, and whether resources are encrypted.
 */
class SketchConfig(
    private var onePixelView: ViewGroup?,
    override var defaultBorder: Boolean,
    private var sourceBitmap: Bitmap?,
    override var effect: Bitmap?,
    private var needDecrypt: Boolean
) : ISketchConfig {
    override fun getOnePixelView(): ViewGroup? = onePixelView

    override fun setOnePixelView(onePixelView: ViewGroup?) {
        this.onePixelView = onePixelView
    }

    override fun getNeedDecrypt(): Boolean = needDecrypt

    override fun setNeedDecrypt(needDecrypt: Boolean) {
        this.needDecrypt = needDecrypt
    }

    override fun getSourceBitmap(): Bitmap? = sourceBitmap

    override fun setSourceBitmap(sourceBitmap: Bitmap?) {
        this.sourceBitmap = sourceBitmap
    }
}
