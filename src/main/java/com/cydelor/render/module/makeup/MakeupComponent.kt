/*
 * Applies makeup effects to still bitmaps with a render engine view and captures the rendered
 * output. setEffectConfig must come first: initView builds the engine view inside the config's
 * one-pixel container, creates the tracker, tracks faces on the source bitmap and creates the
 * makeup effect. setSourceData then walks paired bitmap, resource and strength lists one item at a
 * time. For each item it tracks faces, renders, waits, captures on the render thread and returns
 * to the main scope to store the bitmap and start the next item. clearRes tears all of this down.
 */
package com.cydelor.render.module.makeup

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.lanrovo.facedetect.FaceDetectEngine
import com.cydelor.render.param.ParamFace
import com.cydelor.render.param.ParamHair
import com.cydelor.rttracker.RtSource
import com.cydelor.rttracker.RtTrackDetector
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.component.makeup.IMakeupCallback
import com.calnonex.component.base.component.makeup.IMakeupComponent
import com.calnonex.component.base.res.Res
import effect.MakeupEffectParam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import render.EngineView

class MakeupComponent : IMakeupComponent {

    private val faceParam = ParamFace()
    private val hairParam = ParamHair()
    private var engineView: EngineView? = null
    private var trackDetector: RtTrackDetector? = null
    private var makeupEffect: MakeupEffectParam? = null

    private var makeupEffectId = 0
    private var hairEffectId = 0

    private var effectConfig: EffectConfig? = null
    private var callback: IMakeupCallback? = null

    /**
     * handleEffect fills this in order, one capture per item; setSourceData clears it and
     * getResult exposes it.
     */
    private val resultBitmaps: MutableList<Bitmap> = mutableListOf()

    /**
     * Captures arrive on the render thread, and launching here moves result storage, the next item
     * and finishBlock back to the main thread.
     */
    private var scope: CoroutineScope = MainScope()

    /**
     * The !! calls need trackDetector and engineView, so this only works after initEngine and
     * after setSrcBitmap has supplied the NV21 frame it reads. Face data reaches the engine
     * through queueRenderEvent, then a hair pass runs on the same source, and a single frame
     * request follows.
     */
    private fun detectFace(bitmap: Bitmap) {
        // Gives the tracker a one-shot detection on the bitmap before trackFace runs on the
        // engine's frame.
        val fakeFace = FaceDetectEngine.detect(effectConfig?.onePixelView?.context, bitmap)
        trackDetector!!.setFaceInfo(fakeFace.faces, fakeFace.count)

        val point = engineView!!.sourceNV21.size
        val nv21 = engineView!!.sourceNV21.data
        val srcImage = RtSource().also {
            it.nv21 = nv21
            it.width = point.x
            it.height = point.y
            it.rotation = 0
            it.format = 0
        }

        val faceData = trackDetector!!.trackFace(srcImage)
        faceParam.faceCount = faceData.faceCount
        faceParam.rects = faceData.rects
        faceParam.marks = faceData.marks
        faceParam.eulers = faceData.eulers
        faceParam.irises = faceData.irises
        faceParam.transforms = faceData.transforms
        faceParam.extraMarks = faceData.extraMarks
        faceParam.faceIds = faceData.faceIds
        engineView!!.queueRenderEvent {
            engineView!!.engine.setFaceParam(faceParam)
        }
        // Cleared before the hair pass on the same source; the hair param is only sent when
        // trackHair returns a result.
        srcImage.needTrackFace = false
        trackDetector!!.trackHair(srcImage)?.let {
            hairParam.maskData = it.maskData
            hairParam.maskWidth = it.maskWidth
            hairParam.maskHeight = it.maskHeight
            hairParam.maskRotation = it.maskRotation
            engineView!!.queueRenderEvent {
                engineView!!.engine.setHairParam(hairParam)
            }
        }
        engineView!!.requestFrame()
    }

    /**
     * Maps Res.type to the engine's effect slot, with "0none" mapping to -1. Any type missing from
     * this map makes the !! lookups in handleEffect and handleMakeupWithoutUI throw.
     */
    private val effectTypeIds = mapOf(
        "0none" to -1,
        "lipstick" to 0, "eyebrow" to 1, "blush" to 2, "trimming" to 3,
        "eyeshadow" to 4, "xxx" to 5, "xxxx" to 6,
        "eyepupil" to 7, "yyy" to 8, "yyyy" to 9,
        "teethwhiten" to 10, "pouch" to 11,
        "nasola" to 12, "eyebright" to 13, "eyewhiten" to 14
    )

    // Applies the next queued item, renders it and collects the result before handling the rest.
    private fun handleEffect(bitmapList: MutableList<Bitmap>, resList: MutableList<Res>, strengthList: MutableList<Float>) {
        // An empty list ends the chain, either at once or after the last recursive call, and this
        // is the only place finishHandleEffect is sent.
        if (bitmapList.isEmpty()) {
            callback?.finishHandleEffect()
            return
        }
        // Removing index 0 from all three lists keeps item i of each list together.
        val bitmap = bitmapList.removeAt(0)
        val res = resList.removeAt(0)
        var strength = strengthList.removeAt(0)
        var makeupPath = if (res.name == "0none") ""  else "${res.path}/m.png"
        if (res.name == "0none") {
            strength = 0.0f
        }

        // Set makeup items and params
        val dir = res.path
        val type = effectTypeIds[res.type]!!
        makeupEffect?.needUpdate = true
        // Types 4 and 7 each fill three consecutive slots from one folder. For example, eyeshadow
        // writes eyeshadow.png, eye_light.png and eyelash.png to slots 4, 5 and 6, all at one
        // strength. Other types write m.png to their own slot, and "0none" writes an empty path
        // with strength 0 to slot -1.
        when (type) {
            4 -> {
                makeupEffect?.setPath(4, if(res.name == "0none") "" else "${dir}/eyeshadow.png")
                makeupEffect?.setPath(5, if(res.name == "0none") "" else "${dir}/eye_light.png")
                makeupEffect?.setPath(6, if(res.name == "0none") "" else "${dir}/eyelash.png")
                makeupEffect?.setStrength(4, strength)
                makeupEffect?.setStrength(5, strength)
                makeupEffect?.setStrength(6, strength)
            }
            7 -> {
                makeupEffect?.setPath(7, if(res.name == "0none") "" else"${dir}/pupil.png")
                makeupEffect?.setPath(8, if(res.name == "0none") "" else "${dir}/pupil_mask.png")
                makeupEffect?.setPath(9, if(res.name == "0none") "" else "${dir}/pupil_reflect.png")
                makeupEffect?.setStrength(7, strength)
                makeupEffect?.setStrength(8, strength)
                makeupEffect?.setStrength(9, strength)
            }
            else -> {
                makeupEffect?.setPath(type, makeupPath)
                makeupEffect?.setStrength(type, strength)
            }
        }
        // When engineView is null nothing is rendered, and the chain stops here without
        // finishHandleEffect.
        engineView?.let {mEngineView ->
            mEngineView.setSrcBitmap(bitmap)
            detectFace(bitmap)
            mEngineView.engine.updateEffect(makeupEffectId)
            mEngineView.requestFrame()
            // The capture runs on the render thread 1500 ms after the frame request. A null
            // capture returns early, which ends the chain with no result added and no finish
            // callback.
            mEngineView.postDelayed({
                mEngineView.queueRenderEvent {
                    val engineBitmap: Bitmap = engineView?.engine?.captureBitmap() ?: return@queueRenderEvent
                    // The recursive call is launched rather than made directly, so the next item
                    // starts on the main thread only after the previous result is stored.
                    scope.launch {
                        resultBitmaps.add(engineBitmap)
                        handleEffect(bitmapList, resList, strengthList)
                    }
                }
            }, 1500)
        }

    }

    /**
     * Renders one resource outside the list flow. setEffectConfig rebuilds the engine and effect
     * first, then paths and strength are set and one frame is captured after 100 ms. finishBlock
     * receives the capture, and clearRes then tears the engine down.
     */
    override fun handleMakeupWithoutUI(layout: ViewGroup, needFeather: Boolean, res: Res, sourceBitmap: Bitmap, progress: Float, finishBlock: (Bitmap) -> Unit) {
        setEffectConfig(BitmapLoader(layout, needFeather, sourceBitmap))
        // The engine gets a mutable ARGB_8888 copy, not the caller's bitmap.
        val bitmapIndex = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val makeupPath = if (res.name == "0none") "" else "${res.path}/m.png"
        // progress is a percentage, so 50 gives a strength of 0.5.
        val strength = if (res.name == "0none") 0.0f else progress/100.0f

        // Set makeup items and params
        val dir = res.path
        val type = effectTypeIds[res.type]!!
        makeupEffect?.needUpdate = true
        when (type) {
            4 -> {
                makeupEffect?.setPath(4, if(res.name == "0none") "" else "${dir}/eyeshadow.png")
                makeupEffect?.setPath(5, if(res.name == "0none") "" else "${dir}/eye_light.png")
                makeupEffect?.setPath(6, if(res.name == "0none") "" else "${dir}/eyelash.png")
                makeupEffect?.setStrength(4, strength)
                makeupEffect?.setStrength(5, strength)
                makeupEffect?.setStrength(6, strength)
            }
            7 -> {
                makeupEffect?.setPath(7, if(res.name == "0none") "" else"${dir}/pupil.png")
                makeupEffect?.setPath(8, if(res.name == "0none") "" else "${dir}/pupil_mask.png")
                makeupEffect?.setPath(9, if(res.name == "0none") "" else "${dir}/pupil_reflect.png")
                makeupEffect?.setStrength(7, strength)
                makeupEffect?.setStrength(8, strength)
                makeupEffect?.setStrength(9, strength)
            }
            else -> {
                makeupEffect?.setPath(type, makeupPath)
                makeupEffect?.setStrength(type, strength)
            }
        }
        engineView?.let {mEngineView ->
            mEngineView.setSrcBitmap(bitmapIndex)
            mEngineView.engine.updateEffect(makeupEffectId)
            mEngineView.requestFrame()
            mEngineView.postDelayed({
                mEngineView.queueRenderEvent {
                    val engineBitmap: Bitmap = engineView?.engine?.captureBitmap() ?: return@queueRenderEvent
                    scope.launch {
                        finishBlock.invoke(engineBitmap)
                        clearRes()
                    }
                }
            }, 100)
        }
    }

    /**
     * Mismatched lengths return silently, with no callbacks. resultBitmaps is still cleared.
     * handleEffect removes items from copies of these lists as it runs.
     */
    override fun setSourceData(bitmapList: List<Bitmap>, resList: List<Res>, strengthList: List<Float>) {
        resultBitmaps.clear()
        if (bitmapList.size != resList.size || bitmapList.size != strengthList.size || resList.size != strengthList.size) return
        // With three empty lists the sizes match, so finishHandleEffect follows startHandleEffect
        // at once.
        callback?.startHandleEffect()
        handleEffect(
            bitmapList.toMutableList(),
            resList.toMutableList(),
            strengthList.toMutableList()
        )
    }

    override fun saveEditResult() {
    }

    /**
     * This is a snapshot; during a run it holds only the items captured so far.
     */
    override fun getResult(): Array<Bitmap> = resultBitmaps.toTypedArray()


    override fun cancelEdit() {
        // Sent before clearRes, which sets callback to null.
        callback?.cancelListener()
        clearRes()
    }

    override fun onResume() {
        engineView?.resumeRender()
    }

    override fun onPause() {
        engineView?.pauseRender()
    }

    /**
     * Releases the engine view but keeps every reference, unlike clearRes.
     */
    override fun onDestory() {
        engineView?.release()
    }

    /**
     * Afterwards engineView and callback are null and trackDetector is destroyed. A queued capture
     * then finds engineView null and returns, and detectFace needs a new setEffectConfig to
     * rebuild them.
     */
    override fun clearRes() {
        engineView?.pauseRender()
        engineView?.release()
        effectConfig?.let {
            it.onePixelView?.removeAllViews()
            it.onePixelView = null
        }
        trackDetector?.destroy()
        engineView = null
        callback = null
    }

    /**
     * Call setEffectCallback first, because initView sends conditionReady to whatever callback is
     * set at that moment.
     */
    override fun setEffectConfig(effectConfig: EffectConfig?) {
        this.effectConfig = effectConfig
        initView()
    }

    /**
     * The order matters: the view is added, the hair effect created and disabled, the tracker
     * built, the source set and faces tracked, and only then is the makeup effect created. Nothing
     * is built when config or onePixelView is null, yet conditionReady is still sent.
     */
    private fun initView() {
        effectConfig?.let {config ->
            config.onePixelView?.let {
                val context = config.onePixelView!!.context
                engineView = EngineView(context)
                engineView?.setRenderSrcType(3)
                engineView?.let {
                    val layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
                    config.onePixelView?.addView(engineView, layoutParams)
                    //hair effect
                    hairEffectId = engineView!!.engine.createEffect(8192, 0)
                    engineView!!.engine.setEffectEnabled(hairEffectId, false)
                    engineView!!.requestFrame()

                    initEngine(context)
                    //设置source
                    engineView?.setSrcBitmap(config.sourceBitmap!!)
                    // detectFace
                    detectFace(config.sourceBitmap!!)
                    initMakeupEffects()
                }
            }
        }
        callback?.conditionReady()


    }

    private fun initEngine(context: Context) {
        trackDetector = RtTrackDetector(context)
        trackDetector!!.setDetectMode(0)
        trackDetector!!.setMaxFaceCount(2)
        trackDetector!!.setTrackEnabled(true)
    }

    private fun initMakeupEffects() {
        engineView?.let {
            makeupEffectId = it.engine.createEffect(8224, 0)
            // The later path and strength calls change this param object, and
            // updateEffect(makeupEffectId) applies it.
            makeupEffect = it.engine.getEffectParam(makeupEffectId) as MakeupEffectParam?
            makeupEffect?.let { eff ->
                effectConfig?.let {
                    eff.needDecrypt = it.needDecrypt
                }
            }
            it.engine.commitEffects()
        }
    }

    override fun setEffectCallback(callback: BaseCallback?) {
        // Any callback that is not an IMakeupCallback leaves callback null, which silences every
        // notification.
        this.callback = callback as? IMakeupCallback
    }
}
