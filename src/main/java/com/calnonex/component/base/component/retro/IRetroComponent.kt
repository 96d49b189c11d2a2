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
    fun getTemplateRatio(): Float
    fun getResult(finishBlock: (Bitmap) -> Unit)
    fun handleRetroWithoutUI( filter: Filter, bitmap: Bitmap, intensity: Float, matrix: FloatArray, finishBlock: (Bitmap) -> Unit )
    fun cancelEdit()
    fun saveEditResult()
    fun setBorderColor(color: Int)
    fun clearRes()
    fun onResume()
    fun onPause()
    fun onDestory()
    fun setEffectConfig(effectConfig: EffectConfig?)
    fun setEffectConfig(onePixelLayout: ViewGroup, needDecrypt: Boolean, sourceBitmap: Bitmap?)
    fun setEffectCallback(effectCallback: BaseCallback?)
    fun setShowBmp(bitmap: Bitmap)
    fun setSourceData(filter: Filter, bitmap: Bitmap, intensity: Float)
}
