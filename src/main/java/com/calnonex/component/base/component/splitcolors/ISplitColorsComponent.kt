/*
 * Declares a split-colors component that holds an extended bitmap pool. Its source data comes as
 * five lists: tone-focus bitmaps, untyped values, colour-wheel floats, lists of String-keyed pairs
 * and tone-focus pairs, and each list may hold nulls. Edits end with saveEditResult or cancelEdit.
 * Bitmap results from handleSplitColorsWithoutUI and getResult arrive only through block.
 */
package com.calnonex.component.base.component.splitcolors

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.ExtendedBitmapPoolHolder

interface ISplitColorsComponent : ExtendedBitmapPoolHolder {

    /**
     * The result is nullable, so callers must handle the case where no area is returned.
     */
    fun getImageArea(): RectF?


    fun setSourceData(
        toneFocusBitmap: List<Bitmap?>,
        values: List<Any?>,
        colorWheel:List<Float>,
        splitToneValue: List<List<Pair<String, Any>?>>,
        toneFocusValue : List<Pair<String, Any>?>
    )

    fun setEffectCallback(callback: BaseCallback?)

    fun setEffectConfig(container: ViewGroup, enable: Boolean, maskBitmap: Bitmap?)

    fun setEffectConfig(config: EffectConfig?)

    fun onDestory()

    fun onPause()

    fun onResume()

    fun cancelEdit()

    fun saveEditResult()


    /**
     * The result arrives through block.
     */
    fun handleSplitColorsWithoutUI(
        filter: Filter,
        inputBitmap: Bitmap,
        addOnValue: Float,
        values: List<Pair<String, Any>?>,
        maskValue: Pair<String, Any>?,
        block: ((Bitmap) -> Unit)
    )

    fun getResult(block: ((Bitmap) -> Unit))

    fun clearRes()
}
