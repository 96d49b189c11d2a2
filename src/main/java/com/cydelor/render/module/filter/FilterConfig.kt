/*
 * Holds the one-pixel view group and the decrypt flag, defaulting to true, that FilterComponent
 * reads during setup. The source bitmap is never kept: its getter returns null and its setter
 * ignores the value.
 */
package com.cydelor.render.module.filter

import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.component.filter.IFilterConfig

class FilterConfig(
    private var onePixelView: ViewGroup?,
    private var needDecrypt: Boolean = true) : IFilterConfig {
    override fun getNeedDecrypt(): Boolean {
       return needDecrypt
    }

    override fun getOnePixelView(): ViewGroup? {
        return onePixelView
    }

    override fun getSourceBitmap(): Bitmap? {
        return null
    }

    override fun setNeedDecrypt(needDecrypt: Boolean) {
        this.needDecrypt = needDecrypt
    }

    override fun setOnePixelView(onePixelView: ViewGroup?) {
        this.onePixelView = onePixelView
    }

    override fun setSourceBitmap(value: Bitmap?) {

    }
}
