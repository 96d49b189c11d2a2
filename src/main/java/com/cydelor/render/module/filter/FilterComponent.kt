/*
 * Applies a filter effect to bitmaps through an EditRenderView hosted inside the one-pixel view
 * group that the config supplies. Setting a config builds the render view, creates one effect on
 * its engine and keeps that effect's id and parameter object, while the view's prepared callback
 * sets the ready flag. Each filter request writes the filter path, and for lists the strength,
 * into that shared parameter object and pushes it to the engine by effect id. It then renders a
 * frame, reads the output bitmap on the render thread and reports the result through the callback.
 * clearRes and cancelEdit drop the callback, view and config, so a config must be set again before
 * further filtering.
 */
package com.cydelor.render.module.filter

import android.graphics.Bitmap
import android.view.ViewGroup
import com.cydelor.common.utils.Logger2
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.component.filter.IFilterCallback
import com.calnonex.component.base.component.filter.IFilterComponent
import effectparam.FilterParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.cydelor.render.view.EditRenderView

class FilterComponent: IFilterComponent {
    /**
     * Set to true only by the render view's prepared callback and back to false by clearRes;
     * handleFilterWithoutUI checks it before rendering.
     */
    private var rendererReady : Boolean? = false
    private var callback : IFilterCallback? = null
    /**
     * Main-dispatcher scope used to hand rendered bitmaps back from the render thread.
     */
    private var coroutineScope = MainScope()
    private var config : EffectConfig? = null
    private var renderView : EditRenderView? = null
    /**
     * Parameter object of the created effect; requests change it in place and then call
     * updateEffectParam(textureId) so the engine sees the change.
     */
    private var encryptParams : FilterParam? = null
    /**
     * Id returned by createEffect; stays 0 until initEncryptParams runs.
     */
    private var textureId = 0

    /**
     * The view is rebuilt only when the config has a one-pixel view, but the prepared callback is
     * registered on whatever view exists, and conditionReady fires whenever a config is present.
     */
    private fun setupRenderView() {
        config?.let {
            if (it.getOnePixelView() != null) {
                renderView?.onDestroy()
                renderView = null
                // A new render view is built and attached on every setup that has a one-pixel
                // view; the previous one is destroyed and dropped.
                renderView = EditRenderView(it.getOnePixelView()?.context!!)
                renderView?.setRenderSrcType(3)
                val layoutParmas = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                it.getOnePixelView()?.let { onePixelView ->
                    onePixelView.addView(renderView, layoutParmas)
                }
                // Effect creation needs the engine of the freshly built view, so it runs after the
                // view exists.
                initEncryptParams()
            }
            renderView?.setEditRenderPreparedCallback(object: EditRenderView.EditRenderPreparedCallback{
                override fun onSurfaceChanged(width: Int, height: Int) {

                }

                override fun onRenderPrepared() {
                    rendererReady = true
                }
            })
            callback?.conditionReady()
        }
    }

    /**
     * With no view or no engine, the id, parameters and decrypt flag are left unchanged.
     */
    private fun initEncryptParams() {
        renderView?.let {
            it.getEngine()?.let {
                textureId = it.createEffect(4096, 0)
                encryptParams = it.getEffectParam(textureId) as FilterParam?
                config?.run {
                    encryptParams?.needDecrypt = getNeedDecrypt()
                }
            }
        }
    }

    override fun cancelEdit() {
        // The callback is captured first because clearRes sets the field to null; the captured
        // callback still receives cancelListener at the end.
        val cancelCallback = callback
        // The view is paused and destroyed before clearRes drops the reference to it.
        onPause()
        onDestory()
        clearRes()
        cancelCallback?.cancelListener()
    }

    /**
     * Also empties and detaches the one-pixel view, which removes the render view from its layout.
     */
    override fun clearRes() {
        rendererReady = false
        callback = null
        renderView = null
        config?.apply {
            getOnePixelView()?.removeAllViews()
            setOnePixelView(null)
        }
        config = null
    }

    /**
     * Does nothing when no render view exists. Until the renderer is prepared, it re-posts itself
     * on the view every 50 ms with the same arguments. Once ready, a recycled source yields null;
     * otherwise a mutable ARGB_8888 copy is filtered.
     */
    override fun handleFilterWithoutUI(
        needDecrypted: Boolean,
        filter: Filter,
        sourceBitmap: Bitmap,
        alpha: Float,
        finishBlock: (Bitmap?) -> Unit) {
        renderView?.let {
            if (rendererReady == true) {
                if (sourceBitmap.isRecycled) {
                    finishBlock.invoke(null)
                    return
                }
                Logger2.debug("handleFilterWithoutUI", "doFilter")
                var sourceCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)

                renderView?.setSrcBitmap(sourceCopy)
                callback?.startHandleEffect()
                encryptParams?.path = filter.path
                encryptParams?.needUpdate = true

                // The path and update flag must be written before this call, because the engine
                // reads them by effect id.
                renderView?.engine?.updateEffectParam(textureId)

                // Runs on the render thread once the frame has been requested
                fun runFinishBlock() {
                    renderView!!.getEngine().renderFrame()
                    val bmp = renderView!!.getEngine().getOutputBitmap()
                    // finishBlock runs on the main scope, not on the render thread.
                    coroutineScope.launch { finishBlock.invoke(bmp) }
                }

                // A frame is requested first, then the queued render-thread event renders
                // explicitly and reads the output bitmap.
                it.requestRender()
                it.queueEvent {
                    runFinishBlock()
                }
            } else {
                Logger2.debug("handleFilterWithoutUI", "waitting")
                renderView?.postDelayed( {
                    handleFilterWithoutUI(
                        needDecrypted,
                        filter,
                        sourceBitmap,
                        alpha,
                        finishBlock
                    ) }, 50)
            }
        }
    }

    override fun onDestory() {
        renderView?.onDestroy()
    }

    override fun onPause() {
        renderView?.onPause()
    }

    override fun onResume() {
        renderView?.onResume()
    }

    override fun saveEditResult() {

    }

    override fun setEffectCallback(callback: BaseCallback?) {
        // A callback of any other type is stored as null.
        this.callback = callback as? IFilterCallback
    }

    /**
     * The previous config's one-pixel view is emptied and detached before the new config is taken,
     * so the old render view leaves its layout.
     */
    override fun setEffectConfig(config: EffectConfig?) {
        this.config?.apply {
            getOnePixelView()?.removeAllViews()
            setOnePixelView(null)
        }
        this.config = config
        setupRenderView()
    }

    override fun setSourceData(bitmapList: List<Bitmap>, from: Any?, value: Float) {
        // Defaults to the decrypting path, which renders on the render thread.
        setSourceData(bitmapList, from, value, true)
    }

    /**
     * An empty list or a null from calls finishHandleEffect with no bitmaps and returns. from is
     * read as a Filter for its path; any other type sets the path to null.
     */
    override fun setSourceData(bitmapList: List<Bitmap>, from: Any?, value: Float,
                               needDecrpty: Boolean) {
        Logger2.debug("edit_param", "Being filter for ${bitmapList.size} bmps")
        val retBmps = ArrayList<Bitmap>()
        if (bitmapList.isEmpty() || from == null) {
            callback?.finishHandleEffect()
            return
        }
        callback?.startHandleEffect()
        // Counts rendered bitmaps so the result is sent only after the last one; with three
        // bitmaps, the hand-off happens when index reaches 3.
        var index = 0
        if (needDecrpty) {
            // Render every bitmap on the render thread and hand the results back on the main thread
            renderView?.queueEvent {
                for(bmp in bitmapList) {
                    renderView?.setSrcBitmap(bmp)
                    encryptParams?.path = (from as? Filter)?.path
                    encryptParams?.needUpdate = true
                    encryptParams?.strength = value
                    renderView?.engine?.updateEffectParam(textureId)
                    renderView?.requestRender()
                    Logger2.debug("Filter handler", "requestRender1")
                    renderView!!.engine.renderFrame()
                    retBmps.add(renderView!!.engine.getOutputBitmap())
                    Logger2.debug("Filter handler", "requestRender2")
                    index ++
                    if (index == bitmapList.size) {
                        // The result list reaches the callback through the main scope and then a
                        // post on the view.
                        coroutineScope.launch{
                            withContext(Dispatchers.Main) {
                                renderView?.post {
                                    callback?.finishHandleEffect(retBmps)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Without decryption, only render requests are issued for each bitmap and no output is
            // read. finishHandleEffect is then called with no bitmaps.
            for(bmp in bitmapList) {
                renderView?.setSrcBitmap(bmp)
                encryptParams?.path = (from as? Filter)?.path
                encryptParams?.needUpdate = true
                encryptParams?.strength = value
                renderView?.engine?.updateEffectParam(textureId)
                renderView?.requestRender()
                Logger2.debug("Filter handler", "requestRender1")
            }
            callback?.finishHandleEffect()
        }
    }
    /**
     * Unlike the other overload, this one does not clear a previous config's one-pixel view before
     * replacing it.
     */
    override fun setEffectConfig(onePixelLayout: ViewGroup, needDecrypt: Boolean) {
        config = FilterConfig(onePixelLayout, needDecrypt)

        setupRenderView()
    }
}
