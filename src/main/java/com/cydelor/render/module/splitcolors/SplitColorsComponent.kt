/*
 * Applies filter effects to bitmaps through one RenderView and a single engine texture, either for
 * one image or for a queue of images. setEffectConfig must be called first: it builds the
 * RenderView inside the config's onePixelView, creates the texture and its EffectState, and then
 * signals conditionReady. Every later render works by changing that shared EffectState. It first
 * sets the path and strength and runs a full render, then renders each mask or parameter pair as a
 * separate pass with isResUpdate false. Results are read on the render thread and passed back
 * through the main coroutine scope.
 */
package com.cydelor.render.module.splitcolors

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.ViewGroup
import com.cydelor.common.utils.Logger2
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.component.splitcolors.ISplitColorsCallback
import com.calnonex.component.base.component.splitcolors.ISplitColorsComponent
import effect.EffectState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import pool.BmpPool
import render.RenderView

class SplitColorsComponent : ISplitColorsComponent {

    private var renderView: RenderView? = null
    private var effectCallback: ISplitColorsCallback? = null
    private var effectConfig: EffectConfig? = null
    /**
     * Holds the handle from engine.createTexture. It stays 0 until initEngineTexture runs, and
     * every renderTexture call uses it.
     */
    private var engineTexture = 0
    private var effectState: EffectState? = null
    private var bitmapList: MutableList<Bitmap> = mutableListOf()
    /**
     * Coroutines launched in MainScope run on the main dispatcher, so the finishBlock callbacks
     * run on the UI thread.
     */
    private val scope = MainScope()

    override fun onResume() {
        renderView?.onResume()
    }

    override fun onPause() {
        renderView?.onPause()
    }

    override fun onDestory() {
        renderView?.release()
    }

    override fun clearRes() {
        effectCallback = null
    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        super.setBmpPool(bmpPool)
    }

    override fun getBmpPool(): BmpPool {
        return super.getBmpPool()
    }

    override fun setEffectCallback(callback: BaseCallback?) {
        effectCallback = callback as? ISplitColorsCallback
    }

    override fun setEffectConfig(effectConfig: EffectConfig?) {
        // Empties the previous layout and drops the reference to it before the config is replaced,
        // so the old RenderView is no longer attached there.
        this.effectConfig?.let {
            it.onePixelView?.removeAllViews()
            it.onePixelView = null
        }
        this.effectConfig = effectConfig
        setupOnePixelView()
    }

    override fun setEffectConfig(
        onePixelLayout: ViewGroup,
        needDecrypt: Boolean,
        bitmap: Bitmap?
    ) {
        // Wraps the raw arguments in an OnePixelEffectConfig so that both overloads go through the
        // same setup path.
        setEffectConfig(
            OnePixelEffectConfig(
                onePixelLayout,
                needDecrypt,
                bitmap
            )
        )
    }

    /**
     * 初始化RenderView
     */
    private fun setupOnePixelView() {
        if (effectConfig != null) {
            if (effectConfig?.onePixelView != null) {
                renderView = null
                // Creates a new RenderView from the layout's context and replaces any earlier one.
                // The enclosing check guarantees the layout is non-null at this point.
                renderView = RenderView(effectConfig?.onePixelView?.context!!)
                // Index 0 places the render view beneath the layout's existing children, and
                // MATCH_PARENT sizes it to fill the layout.
                effectConfig?.onePixelView?.addView(
                    renderView,
                    0,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                // This call must come after the view is created, because initEngineTexture only
                // does work when renderView is non-null.
                initEngineTexture()
                effectConfig?.sourceBitmap?.let { bitmap ->
                    renderView?.setSrcBitmap(bitmap)
                }
            }
        }
        // This fires even when the config or its layout is null, so the callback hears ready even
        // though no RenderView exists.
        effectCallback?.conditionReady()
    }

    /**
     * 初始化 Texture
     */
    private fun initEngineTexture() {
        renderView?.let {
            engineTexture = it.engine.createTexture(4096, 0)
            // The EffectState tied to this texture is the object that later calls change to set
            // the path, strength and effect parameters.
            effectState = it.engine.getEffectState(engineTexture) as EffectState?
            if (effectState != null && effectConfig != null) {
                effectState?.needDecrypt = effectConfig?.needDecrypt!!
            }
            // Unbinds the engine once the texture and state have been fetched.
            it.engine.unbind()
        }
    }

    override fun getImageArea(): RectF? {
        return renderView?.getRenderArea()
    }

    /**
     * 获取当前预览效果的图片
     */
    override fun getResult(finishBlock: (Bitmap) -> Unit) {
        // readBitmap runs inside queueEvent, on the render thread. The !! throws if no RenderView
        // has been set up.
        renderView!!.queueEvent {
            val bitmap = renderView!!.engine.readBitmap()
            scope.launch {
                finishBlock(bitmap)
            }
        }
    }

    override fun handleSplitColorsWithoutUI(
        filter: Filter,
        sourceBitmap: Bitmap,
        strength: Float,
        effectParam: List<Pair<String, Any>?>,
        maskPair: Pair<String, Any>?,
        finishBlock: (resultBmp: Bitmap) -> Unit
    ) {
        // Rendering uses a mutable ARGB_8888 copy instead of the caller's bitmap.
        val bm = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)
        renderView?.setSrcBitmap(bm)
        effectState?.let { it ->
            it.isResUpdate = true
            it.path = filter.path
            it.strength = strength
        }
        renderView?.engine?.renderTexture(engineTexture)
        // The mask is applied as its own render pass, using a map with one entry. Unlike
        // applyEffectQueue, this path also checks the pair's second value for null.
        if (maskPair != null && maskPair.second != null) {
            effectState?.effectParams = mapOf(maskPair)
            effectState?.isResUpdate = false
            renderView?.engine?.renderTexture(engineTexture)
        }
        // Each non-null pair gets its own pass in list order, and effectParams is replaced every
        // time. For example, [a, null, b] produces two extra passes, a and then b.
        for (triple in effectParam) {
            if (triple?.second != null) {
                effectState?.effectParams = mapOf(triple)
                effectState?.isResUpdate = false
                renderView?.engine?.renderTexture(engineTexture)
            }
        }
        renderView?.requestRender()
        // The pixels are read 100 ms after requestRender, on the render thread.
        renderView?.postDelayed({
            renderView!!.queueEvent {
                val bitmap = renderView!!.engine.readBitmap()
                scope.launch {
                    finishBlock(bitmap)
                }
            }
        }, 100)
    }

    /**
     *  设置各种需要从外部传入的source data
     */
    override fun setSourceData(
        bitmapList: List<Bitmap?>,
        filterList: List<Any?>,
        strengthList: List<Float>,
        effectList: List<List<Pair<String, Any>?>>,
        maskList: List<Pair<String, Any>?>
    ) {
        this.bitmapList.clear()
        // Only the bitmap, filter and strength list sizes are compared. On a mismatch the method
        // returns without firing startHandleEffect or finishHandleEffect.
        if ((bitmapList.size != filterList.size) || (bitmapList.size != strengthList.size)
            || (filterList.size != strengthList.size)
        ) {
            return
        }
        effectCallback?.startHandleEffect()
        // The lists are copied into mutable lists because applyEffectQueue consumes them from the
        // front.
        applyEffectQueue(
            bitmapList.toMutableList(),
            filterList.toMutableList() as MutableList<Filter?>,
            strengthList.toMutableList(),
            effectList.toMutableList(),
            maskList.toMutableList()
        )
    }

    /**
     * Takes the head item from all five lists, renders it, and recurses until the lists are empty,
     * then fires finishHandleEffect. For example, three bitmaps lead to three render rounds, and
     * the fourth call finishes.
     */
    private fun applyEffectQueue(
        originBitmaps: MutableList<Bitmap?>,
        filters: MutableList<Filter?>,
        strengthList: MutableList<Float>,
        effectParamList: MutableList<List<Pair<String, Any>?>>,
        maskParam: MutableList<Pair<String, Any>?>
    ) {
        if ((originBitmaps.size == 0)) {
            effectCallback?.finishHandleEffect()
            return
        }
        val bitmap = originBitmaps.removeAt(0)
        val mFilter = filters.removeAt(0)
        val strength = strengthList.removeAt(0)
        val effectParam = effectParamList.removeAt(0)
        val maskPair = maskParam.removeAt(0)
        effectState?.let {
            // isResUpdate is true only when the filter path changes. Filters A, A, B give true,
            // false, true. A null filter compares against null, so it always counts as changed,
            // and it stores "" as the path.
            it.isResUpdate = it.path != mFilter?.path
            it.path = mFilter?.path ?: ""
            it.strength = strength
        }
        Logger2.log("isResUpdate", effectState?.isResUpdate)
        renderView?.setSrcBitmap(bitmap)
        renderView?.engine?.renderTexture(engineTexture)
        if (maskPair != null) {
            effectState?.effectParams = mapOf(maskPair)
            effectState?.isResUpdate = false
            renderView?.engine?.renderTexture(engineTexture)
        }
        for (triple in effectParam) {
            if (triple?.second != null) {
                effectState?.effectParams = mapOf(triple)
                effectState?.isResUpdate = false
                renderView?.engine?.renderTexture(engineTexture)
            }
        }
        // The rest of the queue follows, and finishHandleEffect fires once it is empty; both only
        // when a RenderView exists.
        renderView?.let {
            it.requestRender()
            // The whole queue is processed synchronously within this call chain, using one stack
            // frame per item.
            applyEffectQueue(originBitmaps, filters, strengthList, effectParamList, maskParam)
        }
    }


    /**
     * 取消编辑
     */
    override fun cancelEdit() {
        // The steps run in order: pause, release, notify cancelListener, then clear the callback.
        // The callback is cleared last so that cancelListener can still reach it.
        onPause()
        onDestory()
        effectCallback?.cancelListener()
        clearRes()
    }

    override fun saveEditResult() {
    }

}
