package com.cydelor.render.module.multiexp

import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.EffectConfig

/**
 * Set-up of the multiexp component: the one-pixel container its render view goes into, whether its
 * resources are encrypted, and the source bitmap.
 */
class MultiExpConfig(
    private var onePixelView: ViewGroup?,
    private var needDecrypt: Boolean,
    private var sourceBitmap: Bitmap?
) : EffectConfig {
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
