package com.calnonex.component.base.component.sketch

import android.graphics.Bitmap
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.ExtendedBitmapPoolHolder

interface ISketchComponent : ExtendedBitmapPoolHolder {
    fun clearRes()
    fun onResume()
    fun onPause()
    fun onDestory()
    fun setBorderColor(color: Int)
    fun setSourceData( filter: Filter, source: Bitmap?, effect: Bitmap, percent: Float, isInit: Boolean )
    fun setEffectConfig(effectConfig: EffectConfig?)
    fun setPercent(percent: Float)
    fun setShowBmp(bitmap: Bitmap)
    fun setEffectCallback(callback: BaseCallback?)
    fun saveEditResult()
    fun cancelEdit()
    fun setEffectConfig( onePixelLayout: ViewGroup, defaultBorder: Boolean, sourceBitmap: Bitmap?, effectBitmap: Bitmap?, needDecrypt: Boolean )
    fun handleSketchWithoutUI( filter: Filter, bitmap: Bitmap, effect: Bitmap, percent: Float, matrix: FloatArray, finishBlock: (Bitmap) -> Unit )
    fun getResult(finishBlock: (Bitmap) -> Unit)
}
