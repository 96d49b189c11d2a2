/*
 * Runs a dispersion effect inside a preview view. setEffectConfig stores the config and, when the
 * config has a one-pixel container, builds a DispersionEditView in it, creates the effect in the
 * view's engine and starts rendering. setSourceData and the setters change the engine's
 * DispersionParam, then call updateEffect with engineId and refresh the view. getResult captures
 * the output on the render queue and passes it to the caller through the main coroutine scope.
 * setEffectConfig must run before the setters, because they assert that effectParams and
 * previewView are non-null.
 */
package com.cydelor.render.module.dispersion

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PointF
import android.view.ViewGroup
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.component.dispersion.IDispersionCallback
import com.calnonex.component.base.component.dispersion.IDispersionComponent
import editview.DispersionEditView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import param.DispersionParam
import bitmaputil.SizedBitmapLoader
import kotlin.math.roundToInt

class DispersionComponent : IDispersionComponent {

    //当前参数控制器
    private var effectConfig: EffectConfig? = null
    private var callback: IDispersionCallback? = null
    private var effectParams : DispersionParam?=null
    private var coroutineScope = MainScope()

    /**
     * 主预览控件
     */
    private var previewView: DispersionEditView? = null


    /**
     * Handle returned by createEffect and passed to every getEffectParam and updateEffect call; it
     * stays 0 until initEngineParams runs.
     */
    private var engineId: Int = 0


    /**
     * 初始化预览控件，注入所有的事件
     */
    private fun setupPreviewView() {
        val config = effectConfig
        if (config != null && config.getOnePixelView() != null) {

            previewView?.destroy()
            previewView = DispersionEditView(config.getOnePixelView()!!.context)

            val preparedCallback = object : DispersionEditView.EditRenderPreparedCallback {

                override fun onRenderSizeChanged(width: Int, height: Int) {
                    callback?.updateRenderOutSize(
                        Point(
                            width,
                            height
                        )
                    )
                }

                override fun onRenderPrepared() {
                    callback?.renderPreparedCallback()
                }
            }

            previewView!!.setEditRenderPreparedCallback(preparedCallback)
            // Index 0 places the preview below the container's other children, and -1
            // (MATCH_PARENT) for both sizes fills the container.
            config.getOnePixelView()
                ?.addView(
                    previewView, 0, ViewGroup.LayoutParams(
                        -1,
                        -1
                    )
                )

            // 设置引擎基本参数
            initEngineParams()
        }

        // 通知外部条件已就绪（即使没有可用的一像素容器也会通知）
        callback?.conditionReady()

    }

    private fun initEngineParams(){
        // 2. 创建引擎参数控制器
        val customEffectModel = previewView ?: return

        // 43521 为色散特效在引擎中的类型值
        engineId = customEffectModel.engine.createEffect(43521, 0)
        // Casting to the nullable type gives null when getEffectParam returns null, but a non-null
        // object of another type throws ClassCastException.
        effectParams = customEffectModel.engine.getEffectParam(engineId) as DispersionParam?

        val config = effectConfig

        effectParams?.let {

            if (config != null) {
                it.needDecrypt = config.needDecrypt
            }

        }

        // 3. 驱动后台绘制
        customEffectModel.engine.startRender()
    }


    override fun setEffectCallback(callback: BaseCallback?) {
        // A callback of any other type is stored as null, so no render events are forwarded.
        this.callback = callback as? IDispersionCallback
    }

    /**
     * Keeps effectConfig and calls destroy() on the view before dropping the reference.
     */
    override fun clearRes() {
        this.callback = null
        this.effectParams = null
        this.previewView?.destroy()
        this.previewView = null

        // The config is retained, but its container is emptied and detached and its source bitmap
        // is recycled, so the config no longer hosts a preview.
        val config = effectConfig
        if (config != null) {
            config.let {
                it.getOnePixelView()?.removeAllViews()
                it.setOnePixelView(null)
                //edit需要清理bitmap
                SizedBitmapLoader.recycleBitmap(it.sourceBitmap)
                it.sourceBitmap = null
            }
        }

    }

    override fun setEffectConfig(config: EffectConfig?) {

        // Detaches the old config's container before the new config replaces it; setupPreviewView
        // then destroys the old view and builds a new one.
        if (effectConfig != null){
            effectConfig!!.let {
                it.getOnePixelView()?.removeAllViews()
                it.setOnePixelView(null)
            }
        }

        effectConfig = config
        // 初始化预览区域
        setupPreviewView()
    }

    override fun setSourceData(
        mBitmap: Bitmap?,
        mask: Bitmap?,
        defaultBitmap: Bitmap?,
        fragmentBitmap: Bitmap?,
        strength: Float,
        spiritAlpha: Float,
        pointSize: Float,
        divisionNumber: Int,
        anchorPoint: PointF?,
        posterized: Boolean
    ) {
        // Copies needDecrypt from the current config again on every call; this throws if no config
        // was set.
        effectParams?.needDecrypt = effectConfig!!.needDecrypt

        effectParams!!.run {

            // The three images are applied only when all three are present. The view receives the
            // bitmap in a posted block, and a queued render task then reads the render size from
            // renderArea.
            if ((mBitmap != null) && (mask!=null) && (fragmentBitmap!=null)){
                val view = previewView!!
                view.post {
                    view.setSrcBitmap(mBitmap!!)
                    view.queueRenderTask {
                        this@run.renderWidth = view.renderArea!!.width().roundToInt()
                        this@run.renderHeight = view.renderArea!!.height().roundToInt()

                        view.engine.updateEffect(engineId)
                        view.refresh()
                    }
                }

                // These fields are set right away, before the posted block runs, so the
                // updateEffect call below already sees the new bitmaps.
                srcBitmap = mBitmap
                maskBitmap = mask
                this.fragmentBitmap = fragmentBitmap
                bitmapChanged = true
            }

            // defaultBitmap takes precedence: when it is passed with the three images, the src,
            // mask and fragment set above are cleared again.
            if (defaultBitmap !=null){
                srcBitmap = null
                maskBitmap = null
                this.fragmentBitmap = null

                this.defaultBitmap = defaultBitmap
                bitmapChanged = true
            }


            this.strength = strength
            alpha = spiritAlpha
            this.pointSize = pointSize
            reverse = posterized
            divideNumber = divisionNumber


            if (anchorPoint !=null){
                anchor = anchorPoint
            }

            // Sends all changed fields to the engine at once; the posted task later calls
            // updateEffect again with the render size.
            previewView?.engine!!.updateEffect(engineId)
            previewView!!.refresh()
        }


    }

    /**
     * Unlike setSourceData, null images are written as given, and no render size update is queued.
     */
    override fun updateParamImages(mBitmap: Bitmap?, mask: Bitmap?, fragmentBitmap: Bitmap?) {
        effectParams!!.run {
            srcBitmap = mBitmap
            maskBitmap = mask
            this.fragmentBitmap = fragmentBitmap
            bitmapChanged = true
        }


        previewView?.engine!!.updateEffect(engineId)
        previewView!!.refresh()
    }

    /**
     * Each setter writes one field, calls updateEffect and refreshes the view; this throws if
     * effectParams or previewView is missing.
     */
    override fun setStrength(strenght: Float) {
        effectParams!!.strength = strenght
        previewView?.engine!!.updateEffect(engineId)
        previewView!!.refresh()
    }

    override fun setAlpha(alpha: Float) {
        effectParams!!.alpha = alpha
        previewView?.engine!!.updateEffect(engineId)
        previewView!!.refresh()
    }

    override fun setPointSize(size: Float) {
        effectParams!!.pointSize = size
        previewView?.engine!!.updateEffect(engineId)
        previewView!!.refresh()
    }

    override fun setSpiritDivide(divide: Int) {
        effectParams!!.divideNumber = divide
        previewView?.engine!!.updateEffect(engineId)
        previewView!!.refresh()
    }

    override fun setAnchor(anchor: PointF) {
        effectParams!!.anchor = anchor
        previewView?.engine!!.updateEffect(engineId)
        previewView!!.refresh()
    }

    override fun setReverse(reverse: Boolean) {
        effectParams!!.reverse = reverse
        previewView?.engine!!.updateEffect(engineId)
        previewView!!.refresh()
    }

    override fun onResume() {
        previewView?.resumeRender()
    }

    override fun onPause() {
        previewView?.pauseRender()
    }

    override fun getResult(finishBlock: (Bitmap) -> Unit) {
        val view = previewView!!
        // The capture runs as a queued render task. The bitmap is then passed to finishBlock on
        // the main thread through coroutineScope, and a null capture throws.
        view.queueRenderTask {
            val bitmap = view.engine.captureResult()

            coroutineScope.launch {
                finishBlock(bitmap!!)
            }

        }
    }

    override fun cancelEdit() {
        // release all res
        clearRes()
    }

    /**
     * Only destroys the view; unlike clearRes, it keeps the reference, the callback, the params
     * and the config.
     */
    override fun onDestory() {
        previewView?.destroy()
    }



}
