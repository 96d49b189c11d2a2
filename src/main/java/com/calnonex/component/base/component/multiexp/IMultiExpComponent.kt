/*
 * Declares a multi-exposure component that layers a multi-exposure Filter over a source bitmap,
 * with an optional common filter, mask and transform matrix. Input comes either as batch lists or
 * as one bitmap, and results arrive through callbacks. Around this sit lifecycle hooks, touch
 * editing, landmark detection, save or cancel, and resource clearing.
 */
package com.calnonex.component.base.component.multiexp

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.ExtendedBitmapPoolHolder
import kotlin.Pair

interface IMultiExpComponent : ExtendedBitmapPoolHolder {
    fun onPause()

    fun onResume()

    fun onDestory()

    fun setEffectCallback(callback: BaseCallback?)

    fun setEffectConfig(effectConfig: EffectConfig?)

    fun setEffectConfig(group: ViewGroup, isReverse: Boolean, bitmap: Bitmap?)

    /**
     * This takes bitmaps, filterList, strengths and maskList as read-only lists.
     */
    fun setSourceData(
        bitmaps: List<Bitmap>,
        filterList: List<Filter?>,
        strengths: List<Float>,
        maskList: List<Pair<String, Any>?>,
        useFaceProtect: Boolean
    )

    /**
     * In the single-bitmap form, commonFilter and its strength may be null. maskParam also allows
     * a null value inside the pair, unlike the batch form's Pair<String, Any>.
     */
    fun setSourceData(
        multiExpFilter: Filter,
        commonFilter: Filter?,
        commonFilterStrength: Float?,
        sourceBitmap: Bitmap,
        strength: Float,
        maskParam: Pair<String, Any?>?,
        useFaceProtect: Boolean
    )

    fun handleMultiExpWithoutUI(
        multiExpFilter: Filter,
        sourceBitmap: Bitmap,
        strength: Float,
        matrixParam: Pair<String, Any>?,
        maskParam: Pair<String, Any>?,
        finishBlock: ((Bitmap) -> Unit)
    )

    /**
     * Differs from the overload above by an optional common filter and by pairs whose values may
     * be null.
     */
    fun handleMultiExpWithoutUI(
        multiExpFilter: Filter,
        commonFilter: Filter?,
        commonFilterStrength: Float?,
        sourceBitmap: Bitmap,
        strength: Float,
        matrixParam: Pair<String, Any?>?,
        maskParam: Pair<String, Any?>?,
        finishBlock: ((Bitmap) -> Unit)
    )

    fun resetTouchView()

    fun cancelEdit()

    fun saveEditResult()

    fun setShowBmp(bitmap: Bitmap)

    fun setBorderColor(color: Int)

    fun doLandmarkDetector(bitmap: Bitmap)

    /**
     * The matrix goes both ways as a raw FloatArray, the same type that setMatrix takes.
     */
    fun getMatrix(): FloatArray
    fun setMatrix(mat: FloatArray)

    fun getResult(callback: ((Bitmap) -> Unit))

    fun enableTouch(enableEdit: Boolean, normalState: Boolean)

    fun clearRes()

    fun getImageArea(): RectF?
}
