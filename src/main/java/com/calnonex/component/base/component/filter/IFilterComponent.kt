/*
 * Declares a filter component with lifecycle hooks, a callback, effect configuration, source-data
 * setters, a save-or-cancel edit and resource clearing. It also holds pooled bitmaps through
 * ExtendedBitmapPoolHolder.
 */
package com.calnonex.component.base.component.filter

import android.graphics.Bitmap
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.ExtendedBitmapPoolHolder
import com.calnonex.component.base.BaseCallback

interface IFilterComponent : ExtendedBitmapPoolHolder {
    fun onPause()

    fun onResume()

    fun onDestory()

    fun setEffectCallback(callback: BaseCallback?)

    fun setEffectConfig(effectConfig: EffectConfig?)

    fun setEffectConfig(onePixelLayout: ViewGroup, needDecrypt: Boolean)

    fun setSourceData(bitmapList: List<Bitmap>, from: Any?, value: Float)

    fun setSourceData(bitmapList: List<Bitmap>, from: Any?, value: Float, needDecrpty: Boolean)

    /**
     * needDecrypted comes first with a default of true, so skipping it needs named arguments. The
     * result reaches finishBlock as a nullable Bitmap.
     */
    fun handleFilterWithoutUI(needDecrypted: Boolean = true, filter: Filter, sourceBitmap: Bitmap, alpha: Float, finishBlock: (Bitmap?) -> Unit)

    fun cancelEdit()

    fun saveEditResult()

    fun clearRes()
}
