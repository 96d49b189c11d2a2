package com.calnonex.component.base.component.retro

import android.graphics.Bitmap
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.ExtendedBitmapPoolHolder

/**
 * Retro effect component. onDestory is spelled as it stands, so implementations must override that
 * exact name.
 */
interface IRetroComponent : ExtendedBitmapPoolHolder {

    fun setBorderColor(color: Int)

    fun setSourceData(filter: Filter, bitmap: Bitmap, ratio: Float)

    fun setEffectCallback(callback: BaseCallback?)

    fun setEffectConfig(container: ViewGroup, enable: Boolean, bitmap: Bitmap?)

    fun setEffectConfig(config: EffectConfig?)

    fun onDestory()

    fun onPause()

    fun onResume()

    fun cancelEdit()

    fun saveEditResult()

    fun getTemplateRatio(): Float

    fun setShowBmp(bitmap: Bitmap)

    /**
     * Applies the effect without a view. The result arrives through the callback.
     */
    fun handleRetroWithoutUI(
        filter: Filter,
        bitmap: Bitmap,
        ratio: Float,
        matrix: FloatArray,
        callback: Function1<Bitmap, Unit>
    )

    /**
     * The result comes through the callback rather than as a return value.
     */
    fun getResult(callback: Function1<Bitmap, Unit>)

    fun clearRes()
}
