/*
 * Drives a sketch effect over a bitmap by stacking a render view and a touch view inside a host
 * layout supplied through the config. setEffectConfig builds the views and the effect buffer via
 * setupOnePixelView. After that, setSourceData, setPercent and handleSketchWithoutUI push filter
 * path, percent and uniforms into the shared effectParams, bind the effect texture and request a
 * render. Touch gestures reach the render through the onMatrixChanged handler, which turns the
 * view matrix into a normalised inverse held in matrixValues. Results are read on the render
 * thread and handed back on the main thread through coroutineScope, and clearRes resets the
 * per-edit state.
 */
package com.cydelor.render.module.sketch

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.component.sketch.ISketchCallback
import com.calnonex.component.base.component.sketch.ISketchComponent
import com.calnonex.component.base.component.sketch.ISketchConfig
import effect.EffectParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import pool.BmpPool
import renderview.SketchRenderView
import touchview.SketchTouchView

open class SketchComponent : ISketchComponent {
    private var callback: ISketchCallback? = null

    private var config: ISketchConfig? = null

    private var renderView: SketchRenderView? = null

    private var touchView: SketchTouchView? = null

    /**
     * Starts from the config's defaultBorder and flips on each tap of the touch view.
     */
    private var borderVisible: Boolean = false

    /**
     * Half the size difference between the fitted square and the border view along one axis; only
     * the axis chosen by updateBorderRect is written, and the other keeps its previous value,
     * which is zero after clearRes.
     */
    private var offsetX: Float = 0f
    private var offsetY: Float = 0f
    /**
     * Side lengths of the fitted square in border-view pixels; onMatrixChanged divides the
     * translation terms by these, so they must be set before the first gesture is applied.
     */
    private var scaledWidth: Float = 0f
    private var scaledHeight: Float = 0f

    /**
     * Once true, updateBorderRect does nothing, so later size changes of the border view are not
     * refitted until clearRes resets this flag.
     */
    private var rectInitialized = false

    // Fits a square render area to the border view once its size is known
    private fun updateBorderRect() {
        if (rectInitialized) {
            return
        }
        renderView?.renderArea?.let { renderArea ->
            if (touchView!!.borderView!!.height <= 0 || touchView!!.borderView!!.width <= 0) {
                return;
            }

            val targetRect = RectF(0f, 0f, 720f, 720f)
            val sourceAspect = renderArea.width() / renderArea.height()
            val targetAspect = targetRect.width() / targetRect.height()

            // The target is square, so targetAspect is 1 and only the render area's shape picks
            // the branch. For a 1080x1440 border view with a portrait render area, this branch
            // gives scaledHeight 1440, scaledWidth 1440, offsetX 180 and a border rect of (-180,
            // 0, 1260, 1440).
            if (sourceAspect < targetAspect) {
                scaledHeight = touchView!!.borderView!!.height.toFloat()
                scaledWidth = scaledHeight * targetAspect
                offsetX = (scaledWidth - touchView!!.borderView!!.width) / 2
                touchView!!.borderView!!.setBorderRect(
                    RectF(
                        -offsetX,
                        0f,
                        touchView!!.borderView!!.width + offsetX,
                        touchView!!.borderView!!.height.toFloat()
                    )
                )
            } else {
                // For the same 1080x1440 border view with a landscape or square render area,
                // scaledWidth and scaledHeight are both 1080 and offsetY is -180, giving a border
                // rect of (0, 180, 1080, 1260).
                scaledWidth = touchView!!.borderView!!.width.toFloat()
                scaledHeight = scaledWidth / targetAspect
                offsetY = (scaledHeight - touchView!!.borderView!!.height) / 2
                touchView!!.borderView!!.setBorderRect(
                    RectF(
                        0f,
                        -offsetY,
                        touchView!!.borderView!!.width.toFloat(),
                        touchView!!.borderView!!.height + offsetY
                    )
                )
            }
            rectInitialized = true;
        }
    }

    private var effectTextureId: Int = 0
    private var effectParams: EffectParams? = null

    /**
     * Comparing each new effect pair against this one sets changed, so a repeated bitmap pair is
     * flagged as unchanged.
     */
    private var lastEffectPair: Pair<String, Any>? = null
    private var frameBufferId: Int = 0
    /**
     * onDestory cancels this scope and installs a new one so the component can launch deliveries
     * again afterwards.
     */
    private var coroutineScope = MainScope()

    /**
     * Returns the border fit, callback, effect params and transform to their starting values; the
     * views and engine buffers are released by onDestory instead.
     */
    override fun clearRes() {
        borderVisible = false

        offsetX = 0f
        offsetY = 0f
        scaledWidth = 0f
        scaledHeight = 0f
        rectInitialized = false

        callback = null
        effectParams = null
        lastEffectPair = null
        // The row-major 3x3 identity, in the layout Matrix.getValues writes.
        matrixValues = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    }

    private var matrixValues = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    private val drawMatrix = Matrix()
    private val inverseMatrix = Matrix()

    override fun onResume() {
        renderView?.resume()
    }

    override fun onPause() {
        renderView?.pause()
    }

    /**
     * Releasing the render view and cancelling the scope drops any result delivery still pending
     * from getResult or handleSketchWithoutUI.
     */
    override fun onDestory() {
        renderView?.release()
        coroutineScope.cancel()
        coroutineScope = MainScope()
    }

    /**
     * 设置边框颜色
     */
    override fun setBorderColor(color: Int) {
        touchView?.setBorderColor(color)
    }

    override fun setSourceData(
        filter: Filter,
        source: Bitmap?,
        effect: Bitmap,
        percent: Float,
        isInit: Boolean
    ) {
        // The touch view is added as GONE in setupOnePixelView and first shown here or in
        // setPercent, so setEffectConfig must have built it before this call.
        if (touchView!!.visibility == View.GONE) {
            touchView!!.visibility = View.VISIBLE
        }
        effectParams?.run {
            // changed is true only when the filter path differs from the one set by the previous
            // call.
            changed = filterPath != filter.path
            filterPath = filter.path
            this.percent = percent
            // On an initial load the transform returns to identity on both the border view and the
            // touch handler, so a new image does not inherit the last gesture.
            if (isInit) {
                matrixValues = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
                touchView?.borderView?.let { borderView ->
                    val matrix = Matrix()
                    matrix.setValues(matrixValues)

                    borderView.setMatrix(matrix)
                }
                touchView?.touchHandler?.reset()
            }
            this.uniforms = mapOf(
                "mat" to matrixValues
            )
        }
        renderView?.engine?.bindTexture(effectTextureId)

        // The effect bitmap pair is then set as the uniforms, and changed follows whether it
        // differs from lastEffectPair.
        val effectPair = "texture1" to effect
        effectParams?.apply {
            uniforms = mapOf(effectPair)
            changed = effectPair != lastEffectPair
        }
        renderView?.engine?.bindTexture(effectTextureId)
        if (lastEffectPair != effectPair && effectPair.second != null) {
            lastEffectPair = effectPair
        }

        // A recycled source bitmap is skipped, leaving the render view with its previous source.
        source?.let {
            if (!it.isRecycled) {
                renderView?.setSrcBitmap(it)
            }

        }
        // finishHandleEffect is reported only when a render view exists.
        renderView?.let {
            it.requestRender()
            callback?.finishHandleEffect()
        }

    }

    /**
     * Detaches all views from the previous host layout before taking the new config. A config that
     * is not an ISketchConfig becomes null, and setupOnePixelView then returns without building
     * views or calling conditionReady.
     */
    override fun setEffectConfig(effectConfig: EffectConfig?) {
        config?.let {
            it.onePixelView?.removeAllViews()
            it.onePixelView = null
        }
        config = null
        config = effectConfig as? ISketchConfig
        setupOnePixelView()
    }

    override fun setPercent(percent: Float) {
        if (touchView != null && touchView!!.visibility == View.GONE) {
            touchView!!.visibility = View.VISIBLE
        }
        // Only the percent changes here; changed is cleared, so the filter and effect texture are
        // treated as unchanged.
        effectParams?.apply {
            changed = false
            this.percent = percent
        }
        renderView?.engine?.bindTexture(effectTextureId)
        renderView?.let {
            it.requestRender()
            callback?.finishHandleEffect()
        }
    }

    /**
     * Swaps the source bitmap and renders directly through the engine rather than through
     * requestRender.
     */
    override fun setShowBmp(bitmap: Bitmap) {
        renderView?.setSrcBitmap(bitmap)
        renderView?.engine?.render()
    }

    override fun getBmpPool(): BmpPool {
        return super.getBmpPool()
    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        super.setBmpPool(bmpPool)
    }

    override fun setEffectCallback(callback: BaseCallback?) {
        this.callback = callback as? ISketchCallback
    }

    override fun saveEditResult() {
        callback?.saveResultListener(config)
    }

    /**
     * cancelListener is notified before clearRes, because clearRes nulls the callback and the
     * notification would otherwise be lost.
     */
    override fun cancelEdit() {
        onPause()
        onDestory()
        callback?.cancelListener()
        clearRes()
    }

    /**
     * Wraps the arguments in a SketchConfig and goes through the EffectConfig overload, so the
     * same teardown and setup apply.
     */
    override fun setEffectConfig(
        onePixelLayout: ViewGroup,
        defaultBorder: Boolean,
        sourceBitmap: Bitmap?,
        effectBitmap: Bitmap?,
        needDecrypt: Boolean
    ) {
        this.setEffectConfig(
            SketchConfig(
                onePixelLayout,
                defaultBorder,
                sourceBitmap,
                effectBitmap,
                needDecrypt
            )
        )
    }

    private fun setupOnePixelView() {
        val config = config ?: return
        borderVisible = config.defaultBorder

        config.onePixelView?.apply {
            // Old view references are dropped first, so a fresh render view and touch view are
            // built for each host layout.
            renderView = null
            touchView = null
            SketchRenderView(this.context).also { view ->
                renderView = view
                view.renderSrcType = 3
                val layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Index 0 places the render view beneath the touch view that is added later to the
                // same layout.
                this.addView(view, 0, layoutParams)
                frameBufferId =
                    view.engine.createBuffer(8192, -1)
                view.engine.bindBuffer(frameBufferId, false)
                view.requestRender()
                config.sourceBitmap?.let {
                    view.setSrcBitmap(it)
                }
                // Must follow the assignment of renderView, since it creates the effect buffer and
                // effectParams through it; the effect bitmap setup below uses those effectParams.
                updateEffectTexture()
                val effectBitmap = config.effect
                if (effectBitmap != null) {
                    val effectPair = "texture1" to effectBitmap
                    effectParams?.apply {
                        uniforms = mapOf(effectPair)
                        changed = effectPair != lastEffectPair
                    }
                    renderView?.engine?.bindTexture(effectTextureId)
                }

                // touchView was set to null above, so this branch runs for every host layout.
                if (touchView == null) {
                    touchView = SketchTouchView(this.context).also { v ->
                        val lp = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        v.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                view: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                // The listener removes itself, so the border is configured only on
                                // the first layout, when the view's size becomes known.
                                view.removeOnLayoutChangeListener(this)
                                updateBorderVisibility()
                            }
                        })

                        v.setOnClickListener {
                            toggleBorder()
                        }
                        this.addView(v, lp)
                        v.visibility = View.GONE
                        v.touchHandler!!.apply {
                            configure(borderVisible, borderVisible)
                            this.configureAll(
                                autoZoomIn = true,
                                autoRotate = true,
                                autoTransform = true
                            )
                            setLocked(false)
                            // Each gesture matrix is applied to the border view as it is, then
                            // converted for the shader.
                            setOnMatrixChanged { matrix ->
                                renderView?.renderArea?.let {
                                    updateBorderRect()
                                    touchView!!.borderView!!.setMatrix(matrix)
                                    drawMatrix.reset()
                                    drawMatrix.set(matrix)
                                    // Pre- and post-translating by the offsets gives
                                    // T(offset)·M·T(-offset), which expresses the gesture in the
                                    // fitted square's coordinates rather than the border view's.
                                    // Its inverse is then written into matrixValues.
                                    drawMatrix.preTranslate(-offsetX, -offsetY)
                                    drawMatrix.postTranslate(offsetX, offsetY)
                                    inverseMatrix.reset()
                                    drawMatrix.invert(inverseMatrix)
                                    // getValues fills the existing array, so the "mat" entry set
                                    // below refers to the same array that was just updated.
                                    inverseMatrix.getValues(matrixValues)
                                    // translation relative to the scaled render size
                                    matrixValues[2] /= scaledWidth
                                    matrixValues[5] /= scaledHeight
                                    effectParams?.uniforms = mapOf("mat" to matrixValues)
                                    renderView?.engine?.bindTexture(effectTextureId)
                                    renderView?.let {
                                        it.requestRender()
                                        callback?.finishHandleEffect()
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        // Reached only when a config is present, even if that config has no host layout.
        callback?.conditionReady()
    }

    override fun handleSketchWithoutUI(
        filter: Filter,
        bitmap: Bitmap,
        effect: Bitmap,
        percent: Float,
        matrix: FloatArray,
        finishBlock: (Bitmap) -> Unit
    ) {
        // Uses the caller's matrix instead of the gesture-derived matrixValues, so the on-screen
        // transform state stays as it was.
        val effectPair = "texture1" to effect
        val matrixPair = "mat" to matrix
        effectParams?.apply {
            changed = filterPath != filter.path
            filterPath = filter.path
            this.percent = percent
            this.uniforms = mapOf(matrixPair)
        }
        renderView?.engine?.bindTexture(effectTextureId)
        effectParams?.apply {
            uniforms = mapOf(effectPair)
            changed = effectPair != lastEffectPair
        }
        renderView?.engine?.bindTexture(effectTextureId)
        if (lastEffectPair != effectPair && effectPair.second != null) {
            lastEffectPair = effectPair
        }
        renderView?.setSrcBitmap(bitmap)
        renderView?.requestRender()
        // The scope is captured now, so if onDestory cancels and replaces it before the delayed
        // read, the result is not delivered through the replacement.
        val scope = coroutineScope
        // Waits 100 ms after the render request, then reads the engine bitmap on the render thread
        // and hands it to finishBlock on the main thread.
        renderView?.postDelayed({
            renderView!!.runOnRenderThread {
                val result = renderView!!.engine.bitmap
                scope.launch(Dispatchers.Main) {
                    finishBlock(result)
                }
            }
        }, 100)
    }

    /**
     * Requires a render view, and returns whatever bitmap the engine holds when its render-thread
     * task runs.
     */
    override fun getResult(finishBlock: (Bitmap) -> Unit) {
        val scope = coroutineScope
        renderView!!.runOnRenderThread {
            val result = renderView!!.engine.bitmap
            scope.launch(Dispatchers.Main) {
                finishBlock(result)
            }
        }
    }


    /**
     * Hiding uses INVISIBLE rather than GONE, so the border view keeps its size and
     * updateBorderRect can still fit it.
     */
    private fun updateBorderVisibility() {
        touchView?.also { v ->
            v.touchHandler!!.configure(borderVisible, borderVisible)
            v.borderView?.apply {
                visibility = if (borderVisible) View.VISIBLE else View.INVISIBLE
                updateBorderRect()
            }
        }
    }

    /**
     * Allocates the effect buffer and fetches its params. needDecrypt is copied from the config
     * only here, so a config change takes effect only through a fresh call.
     */
    private fun updateEffectTexture() {
        renderView?.also {
            effectTextureId = it.engine.createBuffer(4096, 0)
            effectParams = it.engine.getEffectParams(effectTextureId) as EffectParams?
            config?.let { config ->
                effectParams?.needDecrypt = config.needDecrypt
            }
            it.engine.render()
        }
    }

    private fun toggleBorder() {
        borderVisible = !borderVisible
        updateBorderVisibility()
    }
}
