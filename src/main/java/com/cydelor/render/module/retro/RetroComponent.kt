/*
 * Drives a RetroRenderView effect engine inside the view group held by EffectConfig.
 * initOnePixelView adds the render view and a TouchBorderView there, creates the effects and keeps
 * the EffectParam that the other methods change. setSourceData and handleRetroWithoutUI send the
 * filter path, intensity, "mat", "resRatio" and "texture1" values through three updateEffect
 * calls, because params is replaced by a one-entry map each time. Drag gestures on the border view
 * rewrite matrixValues, which setSourceData reuses. Result bitmaps are read in a render task and
 * handed to finishBlock through scope.
 */
package com.cydelor.render.module.retro

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import borderview.TouchBorderView
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.component.retro.IRetroCallback
import com.calnonex.component.base.component.retro.IRetroComponent
import effectparam.EffectParam
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import retroview.RetroRenderView

class RetroComponent : IRetroComponent {  
  
    companion object {  
        /**
         * Passed as the second createEffect argument for the mask effect only.
         */
        private const val HIDE_PART = 9  
    }  
  
    private var effectConfig: EffectConfig? = null  
    private var effectCallback: IRetroCallback? = null  
  
    private var retroView: RetroRenderView? = null  
    private var srcTextureId = 0  
    private var maskTextureId = 0  
    private var filterParams: EffectParam? = null  
    /**
     * The last "texture1" pair sent. Pair equality lets a repeat call with the same bitmap skip
     * the texture reload and the new square source.
     */
    private var lastTexturePair: Pair<String, Any>? = null  
  
    private var framebufferId = 0  
    private var touchBorderView: TouchBorderView? = null  
    /**
     * Row-major 3x3 values as filled by Matrix.getValues. They start as identity, and clearRes
     * puts identity back.
     */
    private var matrixValues = floatArrayOf(  
        1.0f, 0.0f, 0.0f,  
        0.0f, 1.0f, 0.0f,  
        0.0f, 0.0f, 1.0f  
    )  
  
    //@formatter:off  
    private var scope = MainScope()  
    //@formatter:on  
    private var editing = false  
    /**
     * Scratch matrices reused by every gesture callback, so nothing is allocated per move event.
     */
    private val transformMatrix = Matrix()  
    private val inverseMatrix = Matrix()  
  
    override fun getTemplateRatio() = 1f  
  
    /**
     * The read runs as a queued render task, so it happens after the tasks queued before it.
     * finishBlock is then moved onto scope and is dropped if onDestory cancels scope first.
     */
    override fun getResult(finishBlock: (Bitmap) -> Unit) {  
        //进行渲染等待渲染结束再执行回调  
        retroView!!.queueRenderTask {  
            val resultBitmap = retroView!!.engine!!.getResultBitmap()  
            scope.launch { finishBlock(resultBitmap) }  
        }  
    }  
  
    /**
     * Uses the same three-step update as setSourceData but with the caller's matrix. Instead of
     * notifying the callback, it waits 100 ms and then reads the result.
     */
    override fun handleRetroWithoutUI(  
        filter: Filter, bitmap: Bitmap, intensity: Float, matrix: FloatArray, finishBlock: (Bitmap) -> Unit  
    ) {  
        val resRatioMap = Pair("resRatio", floatArrayOf(bitmap.width / (bitmap.height * 1.0f)))  
        val textureMap = Pair("texture1", bitmap)  
        val matrixMap = Pair("mat", matrix)  
        //1. 先更新色板/mat  
  
        filterParams?.also {  
            // Reload is asked for only when the filter path changes, so repeat calls with the same
            // filter keep the loaded one.
            it.needUpdate = it.path != filter.path  
            it.path = filter.path  
            it.intensity = intensity  
            it.params = mapOf(matrixMap)  
        }  
        retroView?.engine?.updateEffect(srcTextureId)  
  
        //2. 更新resRatio和bitmap  
        filterParams?.also {  
            it.params = mapOf(resRatioMap)  
            // The ratio step never asks for a reload.
            it.needUpdate = false  
        }  
        retroView?.engine?.updateEffect(srcTextureId)  
  
        filterParams?.also {  
            it.params = mapOf(textureMap)  
            it.needUpdate = textureMap != lastTexturePair  
        }  
        retroView?.engine?.updateEffect(srcTextureId)  
  
        if (textureMap != lastTexturePair && textureMap.second != null) {  
            lastTexturePair = textureMap  
            val bitmap = lastTexturePair?.second as Bitmap  
            val maxSize = bitmap.width.coerceAtLeast(bitmap.height)  
            // The view source becomes a blank square bitmap whose side is the longer edge:
            // 1200x800 gives 1200x1200. The real pixels reach the effect only through "texture1".
            val newBitmap = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888)  
            retroView?.setSrcBitmap(newBitmap)  
        }  
        retroView?.also {  
            it.requestRenderFrame()  
            // Keeps the scope current at call time. If onDestory swaps scope during the delay,
            // this delivery belongs to the cancelled scope.
            val taskScope = scope  
            it.postDelayed({  
                retroView!!.queueRenderTask {  
                    val resultBitmap = retroView!!.engine!!.getResultBitmap()  
                    taskScope.launch {  
                        finishBlock(resultBitmap)  
                    }  
                }  
            }, 100L)  
        }  
    }  
  
    /**
     * cancelListener must run before clearRes, because clearRes sets effectCallback to null.
     */
    override fun cancelEdit() {  
        onPause()  
        onDestory()  
        effectCallback?.cancelListener()  
        clearRes()  
    }  
  
    override fun saveEditResult() {  
    }  
  
    override fun setBorderColor(color: Int) {  
        touchBorderView?.setBorderColor(color)  
    }  
  
    /**
     * Resets edit state only. The views and the effect ids stay as they are.
     */
    override fun clearRes() {  
        editing = false  
        effectCallback = null  
  
        filterParams = null  
        lastTexturePair = null  
        matrixValues = floatArrayOf(  
            1.0f, 0.0f, 0.0f,  
            0.0f, 1.0f, 0.0f,  
            0.0f, 0.0f, 1.0f  
        )  
    }  
  
    override fun onResume() {  
        retroView?.resumeRender()  
    }  
  
    override fun onPause() {  
        retroView?.pauseRender()  
    }  
  
    override fun onDestory() {  
        retroView?.releaseRender()  
        scope.cancel()  
        // A fresh scope lets the component be used again after release, since a cancelled scope
        // accepts no new work.
        scope = MainScope()  
    }  
  
    override fun setEffectConfig(effectConfig: EffectConfig?) {  
        // Detaches the views from the old container so they are not left in two layouts when the
        // config changes.
        this.effectConfig?.onePixelView?.removeAllViews()  
        this.effectConfig?.onePixelView = null  
        this.effectConfig = effectConfig  
        initOnePixelView()  
    }  
  
    override fun setEffectConfig(onePixelLayout: ViewGroup, needDecrypt: Boolean, sourceBitmap: Bitmap?) {  
        setEffectConfig(OnePixelConfig(onePixelLayout, needDecrypt, sourceBitmap))  
    }  
  
    override fun setEffectCallback(effectCallback: BaseCallback?) {  
        this.effectCallback = effectCallback as? IRetroCallback  
    }  
  
    override fun setShowBmp(bitmap: Bitmap) {  
        retroView?.setSrcBitmap(bitmap)  
        retroView?.engine?.refresh()  
    }  
  
    /**
     * Rebuilds both views whenever the config holds a view. If effectConfig is null, nothing runs,
     * including conditionReady.
     */
    private fun initOnePixelView() {  
        effectConfig?.run {  
            if (onePixelView != null) {  
                retroView = null  
                touchBorderView = null  
  
                var context = onePixelView!!.context  
                retroView = RetroRenderView(context)  
                val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)  
                onePixelView?.addView(retroView, 0, params)  
                // An extra effect created and disabled straight away. Only its id is kept.
                framebufferId = retroView!!.engine!!.createEffect(8192, -1)  
                retroView!!.engine?.setEffectEnabled(framebufferId, false)  
                retroView!!.requestRenderFrame()  
                sourceBitmap?.let { retroView!!.setSrcBitmap(it) }  
                updateEngineParams()  
  
                // Always true here, because touchBorderView was set to null above, so each new
                // config gets a new border view.
                if (touchBorderView == null) {  
                    context = onePixelView!!.context  
                    touchBorderView = TouchBorderView(context)  
                    val borderParam = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)  
                    touchBorderView?.setOnClickListener {  
                        toggleBorderVisibility()  
                    }  
                    onePixelView?.addView(touchBorderView, borderParam)  
                    // Stays hidden until setSourceData shows it.
                    touchBorderView!!.visibility = View.GONE  
  
                    touchBorderView!!.touchHandler!!.apply {  
                        setTouchEnabled(true, true)  
                        setGestureEnabled(true, true, false)  
                        setBoundaryLimited(false)  
                        setOnMatrixChangedListener {  
                            //计算bitmap对应的边界框，并且据此更新mat矩阵  
  
                            val bitmap = sourceBitmap  
                            if (bitmap != null) {  
                                // Extends the border rect to the bitmap's aspect. For a 1000x1000
                                // border and ratio 2: vertical=2000, hOffset=500, vOffset=0, rect
                                // (-500,0,1500,1000). For ratio 0.5: vOffset=(2000-1000)/2=500,
                                // rect (0,-500,1000,1500).
                                val ratio = bitmap.width / (bitmap.height * 1.0f)  
                                val border = touchBorderView!!.borderView!!  
                                var vertical: Float = 0.0f  
                                var horizontal: Float = 0.0f  
                                var hOffset: Float = 0.0f  
                                var vOffset: Float = 0.0f  
                                if (ratio > 1) {  
                                    vertical = border.width * ratio  
                                    horizontal = border.width.toFloat()  
                                    hOffset = (vertical - horizontal) / 2.0f  
                                    vOffset = (horizontal - border.height) / 2.0f  
                                    border.setBorderRect(RectF(-hOffset, -vOffset, horizontal + hOffset, border.height + vOffset))  
                                } else {  
                                    vertical = border.height.toFloat()  
                                    horizontal = border.width.toFloat()  
                                    vOffset = (border.width / ratio - vertical) / 2.0f  
                                    border.setBorderRect(RectF(0.0f, -vOffset, horizontal, vertical + vOffset))  
                                    hOffset = 0.0f  
                                }  
                                transformMatrix.reset()  
                                transformMatrix.set(it)  
                                // The gesture matrix M becomes
                                // T(hOffset,vOffset)·M·T(-hOffset,-vOffset). Its inverse is what
                                // goes into matrixValues.
                                transformMatrix.preTranslate(-hOffset, -vOffset)  
                                transformMatrix.postTranslate(hOffset, vOffset)  
                                inverseMatrix.reset()  
                                transformMatrix.invert(inverseMatrix)  
                                inverseMatrix.getValues(matrixValues)  
                                // Turns the translation terms into fractions of the extended rect.
                                // With ratio 2, tx=200 becomes 200/2000=0.1. With ratio 0.5 and
                                // width 1000, ty=300 becomes 300/1000*0.5=0.15, the same as
                                // 300/2000.
                                if (ratio > 1) {  
                                    matrixValues[2] /= vertical  
                                    matrixValues[5] /= horizontal  
                                } else {  
                                    matrixValues[2] /= horizontal  
                                    matrixValues[5] /= horizontal  
                                    matrixValues[5] *= ratio  
                                }  
                                touchBorderView!!.borderView!!.setMatrix(it)  
                                // Only "mat" is sent here, so the texture and ratio set earlier
                                // stay in the effect.
                                filterParams?.also {  
                                    it.params = mapOf("mat" to matrixValues)  
                                }  
                                retroView?.engine?.updateEffect(srcTextureId)  
                                retroView?.also {  
                                    it.requestRenderFrame()  
                                    effectCallback?.finishHandleEffect()  
                                }  
                            }  
  
                        }  
                    }  
                }  
            }  
            // Called whenever effectConfig is non-null, even if no view was built.
            effectCallback?.conditionReady()  
        }  
  
    }  
  
    private fun updateEngineParams() {  
        retroView?.also {  
            // Only the first effect's parameters are kept. The mask effect is created but only its
            // id is stored.
            srcTextureId = it.engine!!.createEffect(4096, 0)  
            maskTextureId = it.engine!!.createEffect(4096, HIDE_PART)  
            filterParams = it.engine!!.getEffectParam(srcTextureId) as EffectParam?  
            effectConfig?.let { config ->  
                filterParams?.apply { needDecrypt = config.needDecrypt }  
            }  
            it.engine?.refresh()  
        }  
  
    }  
  
    private fun toggleBorderVisibility() {  
        // editing starts false, so the first click turns touch handling on and shows the border.
        // INVISIBLE keeps the border's layout space when it is hidden.
        editing = !editing  
        touchBorderView?.also {  
            it.touchHandler!!.setTouchEnabled(editing, editing)  
            it.borderView?.visibility = if (editing) View.VISIBLE else View.INVISIBLE  
        }  
    }  
  
    /**
     * Returns the live array, not a copy. A later gesture writes into the same instance.
     */
    fun getMatrixValues() = matrixValues  
  
    /**
     * initOnePixelView must have built the border view first, or the !! below throws. The matrix
     * comes from the last gesture, or identity after clearRes.
     */
    override fun setSourceData(filter: Filter, bitmap: Bitmap, intensity: Float) {  
        if (touchBorderView!!.visibility == View.GONE) {  
            touchBorderView!!.visibility = View.VISIBLE  
        }  
        filterParams?.also {  
            it.needUpdate = it.path != filter.path  
            it.path = filter.path  
            it.intensity = intensity  
            it.params = mapOf("mat" to getMatrixValues())  
        }  
        val resRatioMap = Pair("resRatio", floatArrayOf(bitmap.width / (bitmap.height * 1.0f)))  
        val textureMap = Pair("texture1", bitmap)  
  
        retroView?.engine?.updateEffect(srcTextureId)  
  
        filterParams?.also {  
            it.params = mapOf(resRatioMap)  
            it.needUpdate = false  
        }  
        retroView?.engine?.updateEffect(srcTextureId)  
  
        filterParams?.also {  
            it.params = mapOf(textureMap)  
            // The bitmap is flagged for upload only when it differs from the last one sent.
            it.needUpdate = textureMap != lastTexturePair  
        }  
        retroView?.engine?.updateEffect(srcTextureId)  
  
        if (textureMap != lastTexturePair && textureMap.second != null) {  
            lastTexturePair = textureMap  
            val bitmap = lastTexturePair?.second as Bitmap  
            val maxSize = bitmap.width.coerceAtLeast(bitmap.height)  
            val newBitmap = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888)  
            retroView?.setSrcBitmap(newBitmap)  
        }  
        retroView?.also {  
            it.requestRenderFrame()  
            effectCallback?.finishHandleEffect()  
        }  
    }  
  
}
