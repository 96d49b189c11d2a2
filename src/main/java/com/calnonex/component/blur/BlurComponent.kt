/*
 * Wraps a SpliteView editing view and a FaceSegmentEngine to apply bokeh-style blur behind a mask
 * bitmap. setBlurConfig must come first: it stores the config, builds and sets up the view, then
 * notifies the callback, and every view operation does nothing while no view exists.
 * updateBlurEffect reapplies a bokeh shape and level off the main thread, saveBlurResult renders
 * the view into resultBitmap, and getBlurResult hands that bitmap over and releases everything.
 * blurBitmap and getBlurWithoutUI skip the view and blur the source bitmap directly with a kernel
 * read from assets.
 */
package com.calnonex.component.blur

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.facesegment.FaceSegmentEngine
import com.cydelor.facesegment.FaceSegmentView
import com.cydelor.facesegment.SpliteView
import com.calnonex.component.base.component.blur.IBlurCallback
import com.calnonex.component.base.component.blur.IBlurComponent
import com.calnonex.component.base.blur.api.IBlurConfig
import com.calnonex.component.base.component.static_edit.icellview.IAction
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BlurComponent : IBlurComponent {
    private var spliteView: SpliteView? = null
    private var resultBitmap: Bitmap? = null
    private var callback: IBlurCallback? = null
    private val scope = MainScope()
    private var config: IBlurConfig? = null
    /**
     * Called by getBlurResult, cancelBlur and clearRes, so after any of them setBlurConfig is
     * needed again before the view operations do anything.
     */
    private fun release() {
        resultBitmap = null
        spliteView?.release()
        spliteView = null
        config = null
    }

    override fun showMaskColor(maskColor: Int) {
        spliteView?.run {
            showMask(true, false)
            setDaubEnable(true)
            setPaintColor(maskColor)
            // Reads the field rather than the receiver, so if the component was released before
            // the 1.5 second delay ends, the hide call is skipped.
            postDelayed({
                spliteView?.showMask(false, false)
            }, 1500)
        }
    }

    override fun getBlurResult(): Bitmap? {
        // Captured before release clears the field, so the caller gets the bitmap stored by
        // saveBlurResult, or null if nothing was saved.
        val res = resultBitmap
        release()
        return res
    }

    override fun cancelBlur() {
        release()
    }

    override fun clearRes() = release()

    override fun saveBlurResult() {
        // Renders on Dispatchers.Default and reports onSaveFinish on the main thread, so
        // getBlurResult sees the bitmap only after that notification.
        GlobalScope.launch {
            resultBitmap = async(Dispatchers.Default) {
                return@async spliteView?.getResultBitmap()
            }.await()
            withContext(Dispatchers.Main) {
                callback?.onSaveFinish()
            }
        }
    }

    override fun blurBitmap(context: Context, action: IAction, maskBitmap: Bitmap, sourceBitmap: Bitmap, finishBlock: (Bitmap?) -> Unit) {
        // A missing intensity becomes level 0, and the integer bokeh type is mapped by
        // toBokehType.
        getBlurWithoutUI(context, toBokehType(action.bokehType), maskBitmap, sourceBitmap, action.intensity?.toInt() ?: 0, finishBlock)
    }

    override fun getBlurWithoutUI(
        context: Context, type: FaceSegmentView.BokehType, maskBitmap: Bitmap, sourceBitmap: Bitmap, level: Int,
        finishBlock: (Bitmap) -> Unit
    ) {
        val applicationContext = context.applicationContext
        val kernelBytes = loadKernel(applicationContext, type)
        val segmentEngine = FaceSegmentEngine(applicationContext)
        segmentEngine.run {
            setImage(sourceBitmap, 0)
            setMask(maskBitmap, 2)
            applyBokeh(sourceBitmap, maskBitmap, kernelBytes, level)
        }
        // Runs synchronously on the caller's thread and passes on a mutable ARGB_8888 copy of
        // sourceBitmap as it stands after applyBokeh.
        finishBlock(sourceBitmap.copy(Bitmap.Config.ARGB_8888, true))
    }
    private fun toBokehType(bokehType: Int?): FaceSegmentView.BokehType {
        // For example 2 gives TRIANGLE, while null or any value outside 1 to 3, such as 0, falls
        // through to HEART.
        return when (bokehType) {
            1 -> FaceSegmentView.BokehType.DISK
            2 -> FaceSegmentView.BokehType.TRIANGLE
            3 -> FaceSegmentView.BokehType.HEXAGONAL
            else -> FaceSegmentView.BokehType.HEART
        }
    }

    override fun setResetState(isReset: Boolean) {
        spliteView?.showOriginal(isReset)
    }

    override fun updatePaintSize(paintSize: Float) {
        spliteView?.setPaintWidth(paintSize)
        spliteView?.showOriginal(false)
    }

    override fun getSpliteView(): SpliteView? {
        return spliteView
    }

    override fun updateBlurEffect(blurType: FaceSegmentView.BokehType, level: Int) {
        scope.launch {
            callback?.onEffectStart()
            // without a view there is nothing to update and no finish notification
            spliteView?.apply {
                setPaintColor(0)
                setOptionMode(false)
                setDaubEnable(false)
                showOriginal(false)
                // The bokeh is applied on Dispatchers.Default, and onEffectFinish runs only after
                // this block returns to the main scope.
                withContext(Dispatchers.Default) {
                    applyBokeh(level, blurType)
                    updating = false
                    showMask(false, false)

                }
            } ?: return@launch
            callback?.onEffectFinish()
        }
    }
    private var updating = false
    override fun setBlurConfig(config: IBlurConfig) {
        this.config = config
        setupSpliteView()
        callback?.onConfigReady()
    }

    private fun loadKernel(context: Context, type: FaceSegmentView.BokehType): ByteArray {
        val filePath = when (type) {
            FaceSegmentView.BokehType.HEART -> "defocusKernel/Heart"
            FaceSegmentView.BokehType.HEXAGONAL -> "defocusKernel/Hexagonal"
            FaceSegmentView.BokehType.TRIANGLE -> "defocusKernel/Triangle"
            FaceSegmentView.BokehType.DISK -> "defocusKernel/Disk"
        }
        // Reads the whole asset into memory in 1 KB chunks until read returns -1 at end of stream;
        // for a 2500-byte asset the reads return 1024, 1024 and 452 bytes.
        val input =context.assets.open(filePath)
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (true) {
            val size = input.read(buffer)
            if (size <= 0) {
                break
            }
            output.write(buffer, 0, size)
            output.flush()
        }
        val bytes = output.toByteArray()
        input.close()
        output.close()
        return bytes
    }

    private fun setupSpliteView() {
        val baseConfig = config ?: return
        val view = SpliteView(baseConfig.context)
        spliteView = view
        view.setPaintColor(0)
        view.setImage(baseConfig.bgBitmap)
        view.setOptionMode(false)
        view.showOriginal(false)
        view.showPaintPreview(false)

        view.setAnimColor(baseConfig.maskColor)

        // initial paint width, scaled by screen density
        val dm = view.resources.displayMetrics
        // The width is 18% of 130 density units: at density 2.0 this gives 260, then 260 × 18 /
        // 100 = 46.8 pixels.
        var maxSize = dm.density * 130
        maxSize *= 18F
        maxSize /= 100
        val iconSize = maxSize
        view.setPaintWidth(iconSize)
        view.showMask(false, false)
        view.setMaskImg(baseConfig.maskBitmap)
        view.postInvalidate()
    }


    override fun setBlurCallback(listener: IBlurCallback) {
        callback = listener
    }
}
