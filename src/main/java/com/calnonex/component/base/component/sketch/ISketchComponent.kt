/*
 * Declares a sketch effect component that holds an extended bitmap pool. Callers give it a Filter,
 * input and mask bitmaps and a ratio, attach it to a container with a callback, set a percent, and
 * finish with saveEditResult or cancelEdit. handleSketchWithoutUI and getResult hand back bitmaps
 * only through a lambda.
 */
package com.calnonex.component.base.component.sketch

import android.graphics.Bitmap
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.ExtendedBitmapPoolHolder

interface ISketchComponent : ExtendedBitmapPoolHolder {

    fun setBorderColor(color: Int)

    /**
     * inputBitmap may be null while maskBitmap may not; flipHorizontal defaults to false when
     * omitted.
     */
    fun setSourceData(filter: Filter, inputBitmap: Bitmap?, maskBitmap: Bitmap, ratio: Float,flipHorizontal:Boolean = false)

    fun setEffectCallback(callback: BaseCallback?)

    /**
     * Unlike setSourceData, here both bitmaps are nullable and flipHorizontal has no default.
     */
    fun setEffectConfig(container: ViewGroup, enable: Boolean, inputBitmap: Bitmap?, maskBitmap: Bitmap?, flipHorizontal: Boolean)

    fun setEffectConfig(config: EffectConfig?)

    fun setPercent(percent: Float)

    fun onDestory()

    fun onPause()

    fun onResume()

    fun cancelEdit()

    fun saveEditResult()

    fun setShowBmp(bitmap: Bitmap)

    /**
     * Applies the effect without a view. The result arrives through block.
     */
    fun handleSketchWithoutUI(
        filter: Filter,
        inputBitmap: Bitmap,
        maskBitmap: Bitmap,
        addOnValue: Float,
        spArray: FloatArray,
        block: ((Bitmap) -> Unit)
    )

    fun getResult(block: ((Bitmap) -> Unit))

    fun clearRes()
}
