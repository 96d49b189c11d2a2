/*
 * Holds the host view, the decrypt flag and the source bitmap that BeautyComponent reads when
 * building its render view.
 */
package com.cydelor.render.module.beauty

import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.component.beauty.IBeautyConfig

class BeautyConfigImpl(
    override var onePixelView: ViewGroup?,
    override var needDecrypt: Boolean,
    override var bitmap: Bitmap
    ) : IBeautyConfig
