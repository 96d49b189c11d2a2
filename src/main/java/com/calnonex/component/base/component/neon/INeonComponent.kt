/*
 * Drives the neon outline either on screen, through setSourceData, setEffectConfig and
 * saveEditResult, or without a view through handleNeonWithoutUI. Results come back through lambdas
 * and the effect callback, not through return values.
 */
package com.calnonex.component.base.component.neon

import android.graphics.Bitmap
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.ExtendedBitmapPoolHolder

/**
 * Neon outline effect around the subject of a photo.
 */
interface INeonComponent : ExtendedBitmapPoolHolder {
    fun setBorderColor(color: Int)
    fun setSourceData(multiExpFilter: Filter, bitmap: Bitmap, faceRatio: Float, mask: Bitmap?)
    fun setEffectCallback(callback: BaseCallback?)
    /**
     * One overload takes the one-pixel layout and a resize flag, the other an EffectConfig that
     * may be null.
     */
    fun setEffectConfig(onePixelLayout: ViewGroup, needResize: Boolean, bitmap: Bitmap?)
    fun setEffectConfig(config: EffectConfig?)
    fun onDestory()
    fun onPause()
    fun onResume()
    fun cancelEdit()
    fun saveEditResult()
    fun getTemplateRatio(): Float
    fun setShowBmp(bitmap: Bitmap)
    /**
     * finishBlock here receives a non-null Bitmap, while the block given to getResult may receive
     * null.
     */
    fun handleNeonWithoutUI(
        filter: Filter,
        bitmap: Bitmap,
        faceRatio: Float,
        matrix: FloatArray,
        mask: Bitmap?,
        finishBlock: (bitmap: Bitmap) -> Unit
    )
    fun getResult(finishBlock: (bitmap: Bitmap?) -> Unit)
    fun clearRes()
}
