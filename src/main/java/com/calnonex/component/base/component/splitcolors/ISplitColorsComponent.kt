package com.calnonex.component.base.component.splitcolors

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.ExtendedBitmapPoolHolder

interface ISplitColorsComponent : ExtendedBitmapPoolHolder {
    fun onResume()
    fun onPause()
    fun onDestory()
    fun clearRes()
    fun setEffectCallback(callback: BaseCallback?)
    fun setEffectConfig(effectConfig: EffectConfig?)
    fun setEffectConfig( onePixelLayout: ViewGroup, needDecrypt: Boolean, bitmap: Bitmap? )
    fun getImageArea(): RectF?
    fun getResult(finishBlock: (Bitmap) -> Unit)
    fun handleSplitColorsWithoutUI( filter: Filter, sourceBitmap: Bitmap, strength: Float, effectParam: List<Pair<String, Any>?>, maskPair: Pair<String, Any>?, finishBlock: (resultBmp: Bitmap) -> Unit )
    fun setSourceData( bitmapList: List<Bitmap?>, filterList: List<Any?>, strengthList: List<Float>, effectList: List<List<Pair<String, Any>?>>, maskList: List<Pair<String, Any>?> )
    fun cancelEdit()
    fun saveEditResult()
}
