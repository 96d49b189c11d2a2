/*
 * Callers set a config and a callback, then pass source bitmaps with lists of whitening and
 * smoothing strengths. Afterwards they read the results, or save, cancel or clear.
 * handleBeautyWithoutUI instead works on a single bitmap and passes the result to finishBlock.
 */
package com.calnonex.component.base.component.beauty

import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.ExtendedBitmapPoolHolder

/**
 * Skin smoothing and whitening of face photos.
 */
interface IBeautyComponent : ExtendedBitmapPoolHolder {
    fun setBeautyConfig(config: IBeautyConfig)
    fun setBeautyCallback(beautyCallback: IBeautyCallback?)
    fun setSourceData(
        bitmapList: MutableList<Bitmap>,
        whiteStrengthList: MutableList<Float>,
        beautyStrengthList: MutableList<Float>
    )
    fun handleBeautyWithoutUI(
        layout: ViewGroup,
        needDecrypt: Boolean,
        sourceBitmap: Bitmap,
        brightParam: Float,
        whiteParam: Float,
        finishBlock: (Bitmap) -> Unit
    )
    fun getResult(): Array<Bitmap>
    fun saveEditResult()
    fun cancelEdit()
    fun clearRes()
}
