/*
 * Applies a beauty effect to bitmaps by drawing them through an off-screen RenderView placed
 * inside the host view taken from the config, and feeds face and hair tracking results into the
 * render engine. setBeautyConfig has to come first, because it builds the tracker, the view and
 * the effect handle that the other calls use. setSourceData then renders bitmaps one at a time.
 * Each result is read back on the render thread and handed to the main scope before the next
 * bitmap starts. handleBeautyWithoutUI does the same for a single bitmap and then tears everything
 * down after delivering the result.
 */
package com.cydelor.render.module.beauty

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.lanrovo.facedetect.FaceDetectEngine
import com.cydelor.render.param.ParamFace
import com.cydelor.render.param.ParamHair
import com.cydelor.rttracker.RTSource
import com.cydelor.rttracker.RTTrackDetector
import com.calnonex.component.base.component.beauty.IBeautyCallback
import com.calnonex.component.base.component.beauty.IBeautyComponent
import com.calnonex.component.base.component.beauty.IBeautyConfig
import effect.BeautyEffect
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import render.RenderView

class BeautyComponent : IBeautyComponent {
    private var beautyConfig: IBeautyConfig? = null
    private var beautyCallback: IBeautyCallback? = null
    private var renderView: RenderView? = null
    /**
     * Holds the handle returned by createEffect in initEngineParams. It stays 0 until a config is
     * set, and setActiveEffect selects it before each frame.
     */
    private var effectHandle: Int = 0
    private var beautyParams: BeautyEffect? = null
    /**
     * Built by initRtTracker during setupBeautyView; detectAndTrackFace relies on that having run
     * first.
     */
    private lateinit var rtTrackDetector: RTTrackDetector
    private val faceParams = ParamFace()
    private val hairParams = ParamHair()
    /**
     * Cleared at the start of each setSourceData call and appended in input order as each render
     * completes, so getResult returns the current batch as far as it has got.
     */
    private val resultBitmaps = mutableListOf<Bitmap>()
    /**
     * Coroutines launched here run on the main thread; they carry results back from the
     * render-thread callbacks.
     */
    private val coroutineScope = MainScope()


    /** 人脸检测与追踪 */
    private fun detectAndTrackFace(srcBitmap: Bitmap) {
        // Detection runs on the original bitmap, and its face data seeds the tracker before
        // tracking runs on the view's NV21 source.
        val rgbaNarray = FaceDetectEngine.detect(beautyConfig?.onePixelView?.context, srcBitmap)
        rtTrackDetector.setDetectResult(rgbaNarray.faceData, rgbaNarray.faceCount)
        // The non-null assertion throws if this runs before setupBeautyView has assigned a view.
        val mRenderView = renderView!!
        // RTSource
        val mSize = mRenderView.getSourceNV21().size
        val mSrcNV21 = mRenderView.getSourceNV21().data
        val mSource = RTSource().apply {
            data = mSrcNV21
            width = mSize.x
            height = mSize.y
            format = 0
            rotation = 0
        }
        // 设置人脸参数
        val face = rtTrackDetector.trackFace(mSource)
        // faceParams is one reused object. Handing it to the engine is posted to the render thread
        // rather than called from here.
        faceParams.run {
            faceCount = face.getFaceCount()
            faceRects = face.getFaceRects()
            faceMarks = face.getFaceMarks()
            markCount = face.getMarkCount()
            eulerAngles = face.getEulerAngles()
            transforms = face.getTransforms()
            faceIds = face.getFaceIds()
            extraMarks = face.getExtraMarks()
            mRenderView.runOnRenderThread {
                renderView!!.getEngine().setFaceParam(this)
            }
        }
        // 设置头发参数
        mSource.faceMode = false
        rtTrackDetector.trackHair(mSource)?.let { hair ->
            hairParams.apply {
                mask = hair.getMask()
                width = hair.getWidth()
                height = hair.getHeight()
                rect = hair.getRect()
                mRenderView.runOnRenderThread {
                    renderView!!.getEngine().setHairParam(this)
                }
            }
        }
        // Draws a frame after the face and hair updates have been posted.
        mRenderView.renderFrame()
    }

    /**
     * Rebuilds the pipeline for the current config: it detaches and frees any previous view,
     * creates a fresh one that fills the host, creates the effect, loads the bitmap and tracks
     * faces. If the config or its host view is null, nothing is built, but conditionReady still
     * fires.
     */
    private fun setupBeautyView() {
        beautyConfig?.let { config ->
            config.onePixelView?.let { onePixelView ->
                val context = onePixelView.context
                initRtTracker(context)
                (renderView?.parent as? ViewGroup)?.removeView(renderView)
                renderView?.release()
                renderView?.destroy()
                renderView = RenderView(context).apply {
                    setRenderSrcType(3)
                }
                val layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                onePixelView.addView(renderView, layoutParams)
                // Must follow the assignment of renderView, since it reads that view's engine.
                initEngineParams()
                renderView?.setSrcBitmap(config.bitmap)
                detectAndTrackFace(config.bitmap)
            }
        }
        beautyCallback?.conditionReady()
    }

    private fun initRtTracker(context: Context) {
        rtTrackDetector = RTTrackDetector(context)
        rtTrackDetector.setFormat(0)
        rtTrackDetector.setMaxFaceCount(2)
        rtTrackDetector.setTrackEnabled(true)
    }

    private fun initEngineParams() {
        renderView?.let { rv ->
            effectHandle = rv.getEngine().createEffect(0x2010, 0)
            // A null parameter from the engine leaves beautyParams null, which turns the strength
            // updates below into no-ops.
            beautyParams = rv.getEngine().getEffectParam(effectHandle) as BeautyEffect?
            beautyParams?.let { params ->
                beautyConfig?.let { config ->
                    params.needDecrypt = config.needDecrypt
                }
            }
            rv.getEngine().commitEffects()
        }
    }

    /**
     * The callback is notified before clearRes sets it to null.
     */
    override fun cancelEdit() {
        beautyCallback?.cancelListener()
        clearRes()
    }

    /**
     * After this, processEffectQueue stops at its null renderView check and the callback is gone.
     * beautyConfig itself is kept, but it loses its host view.
     */
    override fun clearRes() {
        renderView?.release()
        renderView?.destroy()
        beautyConfig?.let { config ->
            config.onePixelView?.removeAllViews()
            config.onePixelView = null
        }
        renderView = null
        beautyCallback = null
    }

    override fun getResult(): Array<Bitmap> {
        return resultBitmaps.toTypedArray()
    }

    override fun handleBeautyWithoutUI(
        layout: ViewGroup,
        needDecrypt: Boolean,
        sourceBitmap: Bitmap,
        brightParam: Float,
        whiteParam: Float,
        finishBlock: (Bitmap) -> Unit
    ) {
        // setBeautyConfig rebuilds the view synchronously, so the beautyParams and renderView used
        // below belong to this fresh setup.
        setBeautyConfig(BeautyConfigImpl(layout, needDecrypt, sourceBitmap))
        val mBmp = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)
        // Index 0 takes brightParam and index 1 takes whiteParam; needUpdate is set after both.
        beautyParams?.run {
            setParam(0, brightParam)
            setParam(1, whiteParam)
            needUpdate = true
        }
        renderView?.run {
            setSrcBitmap(mBmp)
            getEngine().setActiveEffect(effectHandle)
            renderFrame()
            // Waits 100 ms after the first frame, then queues the readback on the render thread
            // and draws another frame. The result reaches finishBlock on the main thread, and
            // clearRes follows, so the component must be configured again before reuse. If the
            // readback is null, finishBlock never runs and nothing is cleared.
            postDelayed({
                val bitmap = Bitmap.createBitmap(mBmp.width, mBmp.height, Bitmap.Config.ARGB_8888)
                runOnRenderThread {
                    val resultBmp = renderView?.getEngine()?.readResultBitmap() ?: return@runOnRenderThread
                    coroutineScope.launch {
                        finishBlock(resultBmp)
                        clearRes()
                    }
                }
                renderFrame()
            }, 100)
        }
    }

    override fun saveEditResult() {
        beautyCallback?.saveResultListener(beautyConfig)
    }

    override fun setBeautyCallback(beautyCallback: IBeautyCallback?) {
        this.beautyCallback = beautyCallback
    }

    /**
     * Every call rebuilds the render view from scratch.
     */
    override fun setBeautyConfig(config: IBeautyConfig) {
        this.beautyConfig = config
        setupBeautyView()
    }

    override fun setSourceData(
        bitmapList: MutableList<Bitmap>,
        whiteStrengthList: MutableList<Float>,
        beautyStrengthList: MutableList<Float>
    ) {
        resultBitmaps.clear()
        // All three lists must be the same length. For example, three bitmaps, three white values
        // and two beauty values return here with getResult empty and startHandleEffect never
        // called.
        if (bitmapList.size != whiteStrengthList.size || bitmapList.size != beautyStrengthList.size || whiteStrengthList.size != beautyStrengthList.size) {
            return
        }
        beautyCallback?.startHandleEffect()
        // Items are removed from the caller's lists as they are processed, so those lists end up
        // empty.
        processEffectQueue(bitmapList, whiteStrengthList, beautyStrengthList)
    }

    /**
     * Takes the head of each list, renders it, and calls itself again from the main scope once the
     * result is read, so bitmaps render strictly one at a time. It ends with finishHandleEffect
     * when the lists are empty or the view is null.
     */
    private fun processEffectQueue(
        bitmapList: MutableList<Bitmap>,
        whiteStrengthList: MutableList<Float>,
        beautyStrengthList: MutableList<Float>
    ) {
        if (bitmapList.isEmpty() || renderView == null) {
            beautyCallback?.finishHandleEffect()
            return
        }
        val bitmap = bitmapList.removeAt(0)
        val whiteStrength = whiteStrengthList.removeAt(0)
        val beautyStrength = beautyStrengthList.removeAt(0)
        beautyParams?.run {
            // Index 0 takes the white strength here and index 1 the beauty strength.
            setParam(0, whiteStrength)
            setParam(1, beautyStrength)
            needUpdate = true
        }
        renderView?.run {
            setSrcBitmap(bitmap)
            getEngine().setActiveEffect(effectHandle)
            renderFrame()
            val outputBitmap =
                Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            // For two bitmaps the sequence is: render the first, wait 50 ms, read it back, add it,
            // render the second, read it back, add it, then an empty call fires
            // finishHandleEffect. A null readback stops the chain without finishHandleEffect.
            postDelayed({
                runOnRenderThread {
                    val resultBmp = renderView?.getEngine()?.readResultBitmap() ?: return@runOnRenderThread
                    coroutineScope.launch {
                        resultBitmaps.add(resultBmp)
                        processEffectQueue(bitmapList, whiteStrengthList, beautyStrengthList)
                    }
                }
                renderFrame()
            }, 50)
        }
    }
}
