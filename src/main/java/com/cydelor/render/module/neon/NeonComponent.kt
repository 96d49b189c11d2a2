/*
 * Drives a neon effect by stacking a GL NeonView and a touch-driven NeonBorderView inside the
 * container passed to setEffectConfig, then feeding an EffectParams object tied to one engine
 * texture. setEffectConfig must run before setSourceData, which needs the border layer. Both
 * source paths push path, scale, "mat", an optional "mask", "resRatio" and "texture1" one at a
 * time. Dragging the border yields a matrix that updateBorderForMatrix inverts and normalizes into
 * matrixValues, the shared array later reused as "mat". Results are engine snapshots taken on the
 * render thread and delivered through scope, which onDestory cancels and replaces.
 */
package com.cydelor.render.module.neon

import android.graphics.Bitmap
import com.cydelor.render.module.splitcolors.OnePixelEffectConfig
import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import borderview.NeonBorderView
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.component.neon.INeonCallback
import com.calnonex.component.base.component.neon.INeonComponent
import effect.EffectParams
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pool.BmpPool
import renderview.NeonView

class NeonComponent : INeonComponent {

    companion object {
        /**
         * Width-to-height ratio of the blank source bitmap built when a new texture arrives, and
         * the value getTemplateRatio reports.
         */
        private const val DEFAULT_RATIO = 0.75f
    }

    private var effectConfig: EffectConfig? = null
    /**
     * Delivers finished bitmaps to callers; onDestory swaps in a fresh MainScope, so only the
     * current instance is live.
     */
    private var scope: CoroutineScope = MainScope()
    private var callback: INeonCallback? = null
    private var neonView: NeonView? = null
    /**
     * Texture whose EffectParams receives every parameter; each bindTexture call targets it.
     */
    private var textureId: Int = 0
    private var secondTextureId: Int = 0
    private var effectParams: EffectParams? = null
    /**
     * Last "texture1" pair pushed; a different pair marks the path as changed and rebuilds the
     * blank source bitmap, while null forces that rebuild.
     */
    private var lastTexture: Pair<String, Any?>? = null
    private var renderTarget: Int = 0

    private var borderLayer: NeonBorderView? = null
    private var borderVisible: Boolean = false
    /**
     * Row-major 3x3 values, where indices 2 and 5 hold the normalized x and y translation sent as
     * "mat".
     */
    var matrixValues: FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        private set

    private val baseMatrix = Matrix()
    private val scratchMatrix = Matrix()

    private fun setupView() {
        effectConfig?.let { config ->
            config.onePixelView?.let { parent ->
                neonView = null
                borderLayer = null

                // Inserted at index 0 so the neon render sits beneath the border layer added
                // afterwards.
                neonView = NeonView(parent.context).also { view ->
                    parent.addView(
                        view,
                        0,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    renderTarget = view.engine.genTexture(8192, -1)
                    view.engine.setTextureFlag(renderTarget, false)
                }
                neonView?.requestRender()
                config.sourceBitmap?.let { neonView?.setSrcBitmap(it) }
                setupEngineTextures()

                // Added last, it lies above the neon view and starts GONE until setSourceData
                // shows it.
                if (borderLayer == null) {
                    borderLayer = NeonBorderView(config.onePixelView!!.context).apply {
                        setOnClickListener { onBorderClicked() }
                        config.onePixelView?.addView(
                            this,
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        )
                        visibility = View.GONE
                        touchHandler!!.setEnabled(true, true)
                        touchHandler!!.setConfig(true, true, false)
                        touchHandler!!.setLocked(false)
                        // Each drag or scale of the border reports a matrix that refits the border
                        // and updates the effect's "mat" parameter.
                        touchHandler!!.setMatrixListener { matrix ->
                            updateBorderForMatrix(config, matrix)
                        }
                    }
                }
            }
            // Fires whenever a config is present, even when it carries no container and no views
            // were built.
            callback?.conditionReady()
        }
    }

    /**
     * Needs neonView; effectParams comes from the render target of textureId, so parameters
     * written to it reach that texture on the next bind.
     */
    private fun setupEngineTextures() {
        val view = neonView ?: return
        textureId = view.engine.genTexture(4096, 0)
        secondTextureId = view.engine.genTexture(4096, 9)
        effectParams = view.engine.getRenderTarget(textureId) as EffectParams?
        effectConfig?.let { config ->
            effectParams?.needDecrypt = config.needDecrypt
        }
        view.engine.refresh()
    }

    /**
     * Shows or hides the border frame and turns its touch handling on or off to match, so gestures
     * only move a visible frame.
     */
    private fun onBorderClicked() {
        borderVisible = !borderVisible
        borderLayer?.let { border ->
            border.touchHandler!!.setEnabled(borderVisible, borderVisible)
            border.borderView?.visibility = if (borderVisible) View.VISIBLE else View.INVISIBLE
        }
    }

    // Fits the border to the source aspect ratio and turns the inverted touch matrix
    // into normalized values for the "mat" effect parameter.
    private fun updateBorderForMatrix(config: EffectConfig, matrix: Matrix) {
        val source = config.sourceBitmap ?: return
        val ratio = source.width.toFloat() / (source.height * 1.0f)
        when {
            // Wider source: the frame keeps the view height and grows in width. For a 2000x1000
            // source in a 600x400 view, the width becomes 800 and translateX is 100, so the rect
            // is (-100, 0, 700, 400).
            ratio > 1 -> {
                val borderHeight = borderLayer!!.borderView!!.height.toFloat()
                val scaledWidth = borderLayer!!.borderView!!.height * ratio
                val scaledHeight = borderLayer!!.borderView!!.height * ratio
                val translateX = (scaledHeight - borderLayer!!.borderView!!.width) / 2
                borderLayer!!.borderView!!.setBorderRect(
                    RectF(-translateX, 0f, borderLayer!!.borderView!!.width + translateX, borderLayer!!.borderView!!.height.toFloat())
                )
                // Applying T(tx)·M·T(-tx) rewrites the touch matrix relative to the rect's left
                // edge, so translations of the inverse are measured from the rect corner.
                val adjusted = Matrix(matrix)
                adjusted.preTranslate(-translateX, 0f)
                adjusted.postTranslate(translateX, 0f)
                val inverse = Matrix()
                adjusted.invert(inverse)
                inverse.getValues(matrixValues)
                // Dividing the translations by the rect size gives texture coordinates; here x is
                // divided by 800 and y by 400.
                matrixValues[2] /= scaledWidth
                matrixValues[5] /= borderHeight
            }
            // Square source: the frame is 4/3 of the view width on both axes. For a 600x800 view,
            // size is 800, dx 100 and dy 0, giving the rect (-100, 0, 700, 800).
            ratio == 1f -> {
                val size = borderLayer!!.borderView!!.width.toFloat() * 4 / 3f
                val dx = (size - borderLayer!!.borderView!!.width.toFloat()) / 2f
                val dy = -(borderLayer!!.borderView!!.height - size) / 2f
                borderLayer!!.borderView!!.setBorderRect(
                    RectF(
                        -dx,
                        -dy,
                        borderLayer!!.borderView!!.width + dx,
                        borderLayer!!.borderView!!.height + dy
                    )
                )
                val adjusted = Matrix(matrix)
                adjusted.preTranslate(-dx, -dy)
                adjusted.postTranslate(dx, dy)
                val inverse = Matrix()
                adjusted.invert(inverse)
                inverse.getValues(matrixValues)
                matrixValues[2] /= size
                matrixValues[5] /= size
            }
            else -> {
                // Taller source: the width is kept and the frame grows vertically. For a 600x400
                // view with ratio 0.75, width/ratio is 800 and pad is 200, so the rect is (0,
                // -200, 600, 600).
                val height = borderLayer!!.borderView!!.height.toFloat()
                val width = borderLayer!!.borderView!!.width.toFloat()
                val pad = (width / ratio - height) / 2
                borderLayer!!.borderView!!.setBorderRect(
                    RectF(0f, -pad, width, height + pad)
                )
                val adjusted = Matrix(matrix)
                adjusted.preTranslate(0f, -pad)
                adjusted.postTranslate(0f, pad)
                val inverse = Matrix()
                adjusted.invert(inverse)
                inverse.getValues(matrixValues)
                matrixValues[2] /= width
                // Dividing by width and then multiplying by ratio divides y by width/ratio, which
                // is 800 in the example.
                matrixValues[5] /= width
                matrixValues[5] *= ratio
            }
        }
        // The border keeps the raw gesture matrix, while the effect receives the inverted,
        // normalized copy.
        borderLayer!!.borderView!!.setMatrix(matrix)
        effectParams?.let { params ->
            params.params = mapOf("mat" to matrixValues)
        }
        neonView?.let { view ->
            view.engine?.bindTexture(textureId)
            view.requestRender()
            callback?.finishHandleEffect()
        }
    }

    /**
     * Notifies cancelListener before clearRes drops the callback; reversing these steps would lose
     * the notification.
     */
    override fun cancelEdit() {
        onPause()
        onDestory()
        callback?.cancelListener()
        clearRes()
    }

    override fun clearRes() {
        callback = null
        effectParams = null
        lastTexture = null
        // A fresh identity array, so a map built earlier that still points at the old array is
        // left unchanged.
        matrixValues = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    }

    override fun getBmpPool(): BmpPool {
        return super.getBmpPool()
    }

    /**
     * Requires neonView. The snapshot is taken on the render thread and handed back on scope; if
     * onDestory has already cancelled that scope, the launched block does not run.
     */
    override fun getResult(finishBlock: (bitmap: Bitmap?) -> Unit) {
        neonView!!.runOnRender {
            val bmp = neonView!!.engine.snapshot()
            scope.launch {
                finishBlock.invoke(bmp)
            }
        }
    }

    override fun getTemplateRatio(): Float {
        return DEFAULT_RATIO
    }

    override fun handleNeonWithoutUI(
        filter: Filter,
        bitmap: Bitmap,
        faceRatio: Float,
        matrix: FloatArray,
        mask: Bitmap?,
        finishBlock: (bitmap: Bitmap) -> Unit
    ) {
        // Same parameter sequence as setSourceData, but the caller supplies the matrix and the
        // result is captured as a bitmap instead of reported through the callback.
        val maskParam = mask?.let { "mask" to it }
        val ratioParam = "resRatio" to floatArrayOf(bitmap.width / (bitmap.height * 1.0f))
        val textureParam = "texture1" to bitmap
        val matrixParam = "mat" to matrix
        // Each parameter is pushed to the effect separately, followed by a bind.
        effectParams?.let { params ->
            params.isPathChanged = params.path != filter.path
            params.path = filter.path
            params.scale = faceRatio
            params.params = mapOf(matrixParam)
        }
        neonView?.engine?.bindTexture(textureId)
        if (maskParam != null) {
            effectParams?.let {
                it.params = mapOf(maskParam)
                it.isPathChanged = false
            }
            neonView?.engine?.bindTexture(textureId)
        }
        effectParams?.let {
            it.params = mapOf(ratioParam)
            it.isPathChanged = false
        }
        neonView?.engine?.bindTexture(textureId)
        effectParams?.let {
            it.params = mapOf(textureParam)
            // Pair equality covers both the key and the bitmap, so passing the same bitmap again
            // leaves isPathChanged false.
            it.isPathChanged = textureParam != lastTexture
        }
        neonView?.engine?.bindTexture(textureId)
        if (lastTexture != textureParam && null != textureParam.second) {
            lastTexture = textureParam
            // The blank source follows the larger side of the input at ratio 0.75: a 1200x900
            // bitmap gives 1200, so the canvas is 900 by 1200.
            val maxDim = max(
                (lastTexture!!.second as Bitmap).width,
                (lastTexture!!.second as Bitmap).height
            )
            val outputBitmap = Bitmap.createBitmap(
                (maxDim * DEFAULT_RATIO).toInt(),
                maxDim,
                Bitmap.Config.ARGB_8888
            )
            neonView?.setSrcBitmap(outputBitmap)
        }
        neonView?.let { view ->
            view.requestRender()
            // Capturing the current scope means that an onDestory during the 100 ms wait cancels
            // this instance, and the snapshot is skipped.
            val taskScope = scope
            view.postDelayed({
                if (taskScope.isActive) {
                    neonView!!.runOnRender {
                        if (taskScope.isActive) {
                            val bmp = neonView!!.engine.snapshot()
                            taskScope.launch {
                                finishBlock.invoke(bmp)
                            }
                        }
                    }
                }
            }, 100)
        }
    }

    /**
     * Cancelling stops pending deliveries; the new MainScope keeps getResult and later calls
     * usable after release.
     */
    override fun onDestory() {
        scope.cancel()
        scope = MainScope()
        neonView?.release()
    }

    override fun onPause() {
        neonView?.pause()
    }

    override fun onResume() {
        neonView?.resume()
    }

    override fun saveEditResult() {
    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        super.setBmpPool(bmpPool)
    }

    override fun setBorderColor(color: Int) {
        borderLayer?.setBorderColor(color)
    }

    override fun setEffectCallback(callback: BaseCallback?) {
        // The as? cast leaves callback null for any callback that is not an INeonCallback.
        this.callback = callback as? INeonCallback
    }

    override fun setEffectConfig(config: EffectConfig?) {
        // Empties the previous container of its neon and border views and detaches it before
        // building views for the new config.
        effectConfig?.let {
            it.onePixelView?.removeAllViews()
            it.onePixelView = null
        }
        this.effectConfig = config
        setupView()
    }

    /**
     * Refreshing the engine makes the new bitmap show without a parameter change.
     */
    override fun setShowBmp(bitmap: Bitmap) {
        neonView?.setSrcBitmap(bitmap)
        neonView?.engine?.refresh()
    }

    override fun setSourceData(
        multiExpFilter: Filter,
        bitmap: Bitmap,
        faceRatio: Float,
        mask: Bitmap?
    ) {
        // Requires setEffectConfig with a container first, since borderLayer must exist; the first
        // call reveals the border hidden at setup.
        if (borderLayer!!.visibility == View.GONE) {
            borderLayer!!.visibility = View.VISIBLE
        }
        val maskParam = mask?.let { "mask" to it }
        val ratioParam = "resRatio" to floatArrayOf(bitmap.width / (bitmap.height * 1.0f))
        val textureParam = "texture1" to bitmap
        effectParams?.let {
            it.isPathChanged = it.path != multiExpFilter.path
            it.path = multiExpFilter.path
            it.scale = faceRatio
            // Reuses the matrix from the last border gesture, or identity if there has been none
            // since the last clearRes.
            it.params = mapOf("mat" to matrixValues)
        }
        neonView?.engine?.bindTexture(textureId)
        if (maskParam != null) {
            effectParams?.let {
                it.params = mapOf(maskParam)
                it.isPathChanged = true
            }
            neonView?.engine?.bindTexture(textureId)
        }
        effectParams?.let {
            it.params = mapOf(ratioParam)
            it.isPathChanged = false
        }
        neonView?.engine?.bindTexture(textureId)
        effectParams?.let {
            it.params = mapOf(textureParam)
            it.isPathChanged = textureParam != lastTexture
        }
        neonView?.engine?.bindTexture(textureId)
        if (lastTexture != textureParam && null != textureParam.second) {
            lastTexture = textureParam
            val maxDim = max(
                (lastTexture!!.second as Bitmap).width,
                (lastTexture!!.second as Bitmap).height
            )
            val placeholder = Bitmap.createBitmap(
                (maxDim * DEFAULT_RATIO).toInt(),
                maxDim,
                Bitmap.Config.ARGB_8888
            )
            neonView?.setSrcBitmap(placeholder)
        }
        neonView?.let { view ->
            view.requestRender()
            // Reports completion right after requesting a render; unlike handleNeonWithoutUI, it
            // waits for no delay or snapshot.
            callback?.finishHandleEffect()
        }
    }

    override fun setEffectConfig(onePixelLayout: ViewGroup, needResize: Boolean, bitmap: Bitmap?) {
        setEffectConfig(OnePixelEffectConfig(onePixelLayout, needResize, bitmap))
    }
}
