/*
 * Drives a slide player engine for on-screen preview and for file export behind one manager
 * interface, and renders still-image exports itself. The preview controller is taken from the
 * player view. During a video export a separately created exporter takes over, and most resource,
 * font, layer and draw-area calls go to the exporter while it is set and to the preview controller
 * otherwise. Settings given during preview (resolution, log level, watermark, layer visibility,
 * sticker and text views, static-edit config) are kept in fields so the export path can replay
 * them onto the new exporter. Engine listener callbacks update the play position and the export
 * state, and most are forwarded to the preview or export callback on the main thread, while render
 * hooks ask the video segment manager for resources to swap in.
 */
package com.cydelor.slideplayer.module.player

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.view.children
import androidx.core.view.get

import com.cydelor.common.util.BitmapUtil
import com.cydelor.common.utils.Logger
import com.cydelor.mediabridgelib.util.ScreenSizeUtil
import com.cydelor.slideplayersdk.bean.SPFontInfo
import com.cydelor.slideplayersdk.bean.SlideInfo
import com.cydelor.slideplayersdk.param.SPAudioParam
import com.cydelor.slideplayersdk.param.SPImageParam
import com.cydelor.slideplayersdk.param.SPResParam
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.player.FileType
import com.calnonex.component.base.component.player.IExportCallback
import com.calnonex.component.base.component.player.IPlayerManager
import com.calnonex.component.base.component.player.IPlayerView
import com.calnonex.component.base.component.player.IPreviewCallback
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IStaticElement
import com.calnonex.component.base.component.static_edit.TriggerBean
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.component.sticker.IStickerView
import com.calnonex.component.base.component.text.IAeTextView
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.IDynamicTextView
import com.calnonex.component.base.component.transformation.ITransformComponent
import com.calnonex.text.component.widget.CustomAeTextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import slidecontrol.SlideExporter
import slidecontrol.SlidePlayController
import slidelayer.LayerIdRequest
import slidelistener.FrameCallback
import slidelistener.SlideExportListener
import slidelistener.SlidePlayerListener
import slideparam.WatermarkParam
import slideview.SlidePreviewView

import java.io.File
import java.util.ArrayList
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Registers itself as listener on both its preview view and its exporter, so the engine calls back
 * into this object. init must run before any method that touches context or transformComponent,
 * because both are lateinit and throw UninitializedPropertyAccessException until set.
 */
class PlayerManager : IPlayerManager, SlidePlayerListener, SlideExportListener {

    private lateinit var context: Context
    /**
     * Fetched from the preview view in setPlayerView and null until then, so every preview call
     * made before that does nothing.
     */
    private var slideController: SlidePlayController? = null
    private var previewView: SlidePreviewView? = null
    /**
     * Non-null from exportWithEngine until that export finishes, fails or is cancelled. Whether it
     * is set decides where resource and layer calls are routed.
     */
    private var exporter: SlideExporter? = null
    /**
     * resPath, fileName and audioEnabled are stored only after the preview view accepted loadRes.
     * exportWithEngine reads the first two with !!, so a video export started before a successful
     * loadRes throws.
     */
    private var resPath: String? = null
    private var fileName: String? = null
    /**
     * Shared by preview and both export paths. exportAsImage recycles it and sets it to null after
     * drawing it.
     */
    private var watermark: Bitmap? = null
    private var staticElements: List<IStaticElement>? = null
    private var triggerBean: TriggerBean? = null
    private var bgMusicConfig: IMusicConfig? = null
    private lateinit var transformComponent: ITransformComponent
    private var previewCallback: IPreviewCallback? = null
    private var exportCallback: IExportCallback? = null

    /**
     * Last position reported by the engine or passed to prepare. startPreview resumes when it is
     * above zero and plays from the start otherwise, and onSlideReady resets it to 0.
     */
    private var position: Long = 0
    /**
     * Kept so that onSlideExportFinish can send the written file to the media scanner.
     */
    private var targetPath: String? = null

    //背景音乐轨道id
    private var layerId: Int = 0

    /**
     * Used to post callbacks onto the main thread before user callbacks run.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Its direct children that implement IStickerView are captured as stickers by exportAsImage.
     */
    private var melleZaContainer: ViewGroup? = null //静态编辑容器
    private var audioEnabled = true //是否加载音频源
    /**
     * Log level handed to the exporter. setLogLevel updates it together with the preview config.
     */
    private var logLevel = 8

    /**
     * Stays (0, 0) until setSlideResolution is called. The exporter gets it only when both sides
     * are non-zero.
     */
    private var slideResolution = Point(0, 0)
    /**
     * Treated as fractions of the output size: exportAsImage multiplies left and top by the image
     * width and height. The engine watermark param receives the same rect.
     */
    private var watermarkRect = RectF()
    /**
     * The last lists handed to the transform component, kept so that exportWithEngine can hand
     * them over again.
     */
    private var stickerViews: List<IStickerView> = arrayListOf()
    private var dynamicTextViews: List<IDynamicTextView> = arrayListOf()
    private var dyTextConfigs: List<IDynamicTextConfig> = arrayListOf()
    /**
     * Visibility per engine type as last set. exportWithEngine replays every entry onto the new
     * exporter once the export static-edit config is built.
     */
    private val layerVisibility = hashMapOf<Int, Boolean>()
    /**
     * Passed to the exporter as its temp dir. getTextExportDir returns this same value.
     */
    private var tempExportDir: String = ""
    /**
     * Overlay text views created on demand by getCurrentAeTextView and added to the preview view's
     * parent. Seeks and resumes hide all of them.
     */
    private val aeTextViews = mutableListOf<IAeTextView>()

    companion object {}

    /**
     * Keeps the application context rather than the one passed in. The transform component must
     * already exist in ComponentFactory, or the !! throws.
     */
    override fun init(context: Context) {
        this.context = context.applicationContext
        transformComponent = ComponentFactory.instance.transformComponent!!
        transformComponent.attachPlayerManager(this)
        ScreenSizeUtil.initScreenSize(context)
    }

    /**
     * Any running exporter is closed first. The view must be a ViewGroup whose first child is a
     * SlidePreviewView: a non-ViewGroup throws IllegalArgumentException, and any other first child
     * fails the cast. The controller is taken from that preview view, and this manager becomes its
     * listener.
     */
    override fun setPlayerView(view: IPlayerView) {
        closeExporter()
        if (view is ViewGroup) {
            previewView = view[0] as SlidePreviewView
            slideController = previewView!!.getController()
            previewView?.setOnPreviewListener(this)
        } else {
            throw IllegalArgumentException("invalid IPlayerView")
        }
    }

    /**
     * Reads the engine config, not slideResolution, so it returns an empty Point when there is no
     * controller or no config.
     */
    override fun getSlideResolution(): Point {
        return slideController?.getConfig()?.getTargetResolution() ?: Point()
    }

    /**
     * -100 is returned when no controller is set.
     */
    override fun getStatus(): Int {
        return slideController?.getStatus() ?: -100
    }

    override fun getSlideDuration(): Long {
        return slideController?.getSlideInfo()?.getDuration() ?: 0
    }

    override fun getSlideInfo(): SlideInfo? {
        return slideController?.getSlideInfo()
    }

    override fun getSlideInfoHeight(): Int {
        return slideController?.getSlideInfo()?.getHeight() ?: 0
    }

    override fun getSlideInfoWidth(): Int {
        return slideController?.getSlideInfo()?.getWidth() ?: 0
    }

    override fun setWatermark(m: Bitmap?) {
        this.watermark = m
    }

    override fun setWatermarkRect(rect: RectF) {
        watermarkRect = rect
    }

    /**
     * Routed to the exporter while one exists and to the preview controller otherwise. A null rect
     * is ignored in both cases.
     */
    override fun setLayerDrawArea(engineType: Int, rectf: RectF?) {
        when {
            exporter != null -> {
                rectf?.let {
                    exporter?.setLayerDrawArea(engineType, rectf)
                }

            }
            else -> {
                rectf?.let {
                    slideController?.setLayerDrawArea(engineType, rectf)
                }
            }
        }
    }

    /**
     * The preview controller gets the change now, and the map keeps it for replay when an export
     * starts.
     */
    override fun setLayerVisible(engineType: Int, visible: Boolean) {
        slideController?.setLayerVisible(engineType, visible)
        layerVisibility[engineType] = visible
    }

    /**
     * Pauses the preview before destroying it. exportWithEngine calls this before it creates the
     * exporter.
     */
    override fun destroyPreviewCondition() {
        previewView?.let {
            it.pausePreview()
            it.destroyPreview()
        }
    }

    /**
     * The values are kept here and passed to the segment manager now. applyTransformConfig and
     * exportWithEngine later push the same values to the transform component.
     */
    override fun setMelleZaConfig(
        elements: List<IStaticElement>?,
        newTriggerBean: TriggerBean?
    ) {
        this.triggerBean = newTriggerBean
        this.staticElements = elements
        VideoSegmentManager.getInstance(context).setMelleZaConfig(
            staticElements,
            triggerBean
        )
    }


    override fun setAutoPlay(autoPlay: Boolean) {
        slideController?.getConfig()?.setAutoPlay(autoPlay)
    }

    override fun prepare(time: Long) {
        this.position = time
        slideController?.prepare(time)
    }

    override fun setLoop(loop: Boolean) {
        slideController?.getConfig()?.setLoop(loop)
    }

    /**
     * After prepare(t) with t > 0, or after progress has been reported, the controller resumes.
     * With position 0 it plays.
     */
    override fun startPreview() {
        if (position > 0) {
            slideController?.resume()
        } else {
            slideController?.play()
        }
    }

    override fun stopPreview() {
        slideController?.stop()
    }

    override fun holdSeek(holding: Boolean) {
        slideController?.holdSeek(holding)
    }

    /**
     * Synchronized on this manager. A non-null argument seeks to that many seconds. Null seeks
     * back to the stored position, or to 0 when none is stored. Whichever branch ran, every
     * overlay text view is hidden afterwards.
     */
    @Synchronized
    override fun seekTo(seconds: Float?) {
        if (seconds != null) {
            slideController?.seekTo(seconds)
        } else if (position != 0L) {
            slideController?.seekToPosition(position)
        } else {
            slideController?.seekTo(0f)
        }
        aeTextViews.forEach {
            it.setVisible(View.GONE)
        }
    }

    /**
     * Seeks to the layer's start while the seek is held, makes sure an overlay exists for the
     * layer, then shows only the overlay bound to that layer id. Example: with overlays for ids 2
     * and 5 and a layer with id 5, the second overlay becomes visible and the first is hidden.
     */
    override fun seekToAeText(layer: ILayer) {
        holdSeek(true)
        seekTo(layer.getStart().toFloat())
        holdSeek(false)

        getCurrentAeTextView(layer)
        aeTextViews.forEach {
            if (it.getAeTextLayer()?.getId() == layer.getId()) {
                it.setVisible(View.VISIBLE)
            } else {
                it.setVisible(View.GONE)
            }
        }
    }

    override fun releaseCodec() {

    }

    /**
     * Clears both callbacks before tearing down views. Removing all views from the preview's
     * parent also removes the overlay text views that were added there. After this call
     * previewView is null.
     */
    override fun onDestroy() {
        previewCallback = null
        exportCallback = null
        aeTextViews.clear()
        previewView?.destroyPreview()

        (previewView?.parent as ViewGroup?)?.removeAllViews()
        previewView?.setOnPreviewListener(null)
        previewView = null

        transformComponent.detach()
        VideoSegmentManager.getInstance(context).release()
        VideoSegmentManager.getInstance(context).cancelTasks()
    }

    /**
     * The exporter is resumed whenever it exists, but onSlideViewPause pauses it only while the
     * exporting flag is set.
     */
    override fun onSlideViewResume() {
        previewView?.resumePreview()
        exporter?.resume()
        aeTextViews.forEach {
            it.setVisible(View.GONE)
        }
    }

    override fun onSlideViewPause() {
        previewView?.pausePreview()

        if (exporting) {
            exporter?.pause()
        }
    }

    /**
     * Applied both to the preview config and to the config of any current exporter.
     */
    override fun setSoundOff(soundOff: Boolean) {
        slideController?.getConfig()?.setSoundOff(soundOff)
        exporter?.getConfig()?.setSoundOff(soundOff)
    }

    override fun setSlideResolution(targetResolution: Point) {
        slideResolution = targetResolution
        slideController?.getConfig()?.setTargetResolution(targetResolution)
    }

    override fun setLogLevel(loglevel: Int) {
        slideController?.getConfig()?.setLogLevel(loglevel)
        logLevel = loglevel
    }

    override fun getTextExportDir(): String {
        return tempExportDir
    }

    override fun setTempExportDir(path: String) {
        tempExportDir = path
    }

    /**
     * Pushes the view size to the controller only when both ComponentBaseConfig sizes are
     * non-zero. It then loads text layers, typefaces and static-edit config into the transform
     * component before telling the preview callback that resources are ready. melleZaComponent
     * must exist, or the !! throws; loadRes catches that exception.
     */
    private fun applyTransformConfig() {

        if (ComponentBaseConfig.viewWidth != 0 && ComponentBaseConfig.viewHeight != 0) {
            val size = slideController
            size?.setViewSize(ComponentBaseConfig.viewWidth, ComponentBaseConfig.viewHeight)
        }

        transformComponent.setAeTextConfig(
            ComponentFactory.instance.melleZaComponent!!.getAeTextLayers(),
            triggerBean
        )

        transformComponent.setAeTypefaces(
            ComponentFactory.instance.melleZaComponent!!.getAeTypeface()
        )

        transformComponent.setMelleZaConfig(staticElements, triggerBean)
        previewCallback?.onSlideLoadResReady()
    }

    /**
     * Switches the controller to preview mode and sets the watermark before loading. When the
     * segment manager has preview segments, loading waits for them to be prepared and runs inside
     * that callback; otherwise it runs at once. The fields are updated only after the preview
     * view's loadRes returns, and any exception is printed and swallowed, which leaves the earlier
     * values in place.
     */
    override fun loadRes(resPath: String, fileName: String, isLoadAudioSrc: Boolean) {
        val wm = buildWatermarkParam()

        slideController?.apply {
            getConfig()?.setPreviewMode(true)
            if (wm != null) {
                setWatermark(wm)
            }

        }
        if (VideoSegmentManager.getInstance(context).hasPreviewSegments()) {
            VideoSegmentManager.getInstance(context).preparePreviewSegments {
                try {
                    previewView?.loadRes(resPath, fileName, isLoadAudioSrc)
                    this.resPath = resPath
                    this.fileName = fileName
                    this.audioEnabled = isLoadAudioSrc
                    // The segment manager is told that preview resources are loaded only on this
                    // segment path.
                    VideoSegmentManager.getInstance(context).onPreviewResLoaded()
                    applyTransformConfig()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            Logger.log("PlayMangerAeText", "loadRes")
            try {
                previewView?.loadRes(resPath, fileName, isLoadAudioSrc)
                this.resPath = resPath
                this.fileName = fileName
                this.audioEnabled = isLoadAudioSrc
                applyTransformConfig()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Scans all overlays and keeps the last one bound to the layer id. If none matches, a
     * wrap-content CustomAeTextView is created, added to the preview view's parent and bound to
     * the layer. The preview view must already have a parent, because the non-null cast throws
     * otherwise.
     */
    override fun getCurrentAeTextView(layer: ILayer): IAeTextView? {
        var currentAeTextView: IAeTextView? = null

        aeTextViews.forEach {
            val currentAeTextLayer = it.getAeTextLayer()
            if (currentAeTextLayer?.getId() == layer.getId()) {
                currentAeTextView = it
            }
        }
        if (currentAeTextView == null) {
            val aeTextView = CustomAeTextView(context)
            aeTextView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            aeTextViews.add(aeTextView)
            (previewView?.parent as ViewGroup).addView(aeTextView)
            aeTextView.setAeTextLayer(layer, true)
            currentAeTextView = aeTextView
        }
        return currentAeTextView

    }

    /**
     * Creates the overlay first if the layer does not have one yet.
     */
    override fun updateAeTextView(aetext: String, layer: ILayer) {
        getCurrentAeTextView(layer)?.setTextContent(aetext)
    }

    /**
     * The result goes through notifyFrameImage, which drops null frames and calls back on the main
     * thread.
     */
    override fun getFrameImageAsync(time: Long, callback: FrameCallback) {
        slideController?.getFrameImageAsync(time) { t, image ->
            notifyFrameImage(callback, t, image)
        }
    }

    override fun setPreviewCallback(callback: IPreviewCallback?) {
        this.previewCallback = callback
    }

    /**
     * The extension is everything after the last dot, prefixed with a dot and lowercased with
     * Locale.US, then compared with the FileType values. Example: /out/clip.MP4 gives .mp4. A path
     * without a dot becomes the whole path with a leading dot, and it is rejected unless that
     * matches. targetPath is stored before the check.
     */
    override fun startExport(targetPath: String) {
        this.targetPath = targetPath
        val ext = targetPath.substringAfterLast(".").let { "." + it }
        when (ext.lowercase(Locale.US)) {
            FileType.MP4.value -> exportAsVideo(targetPath)
            FileType.JPG.value -> exportAsImage(targetPath)
            else -> throw IllegalArgumentException("unsupported extension: $ext")
        }
    }

    /**
     * Returns null when no watermark bitmap is set, so callers skip watermarking.
     */
    private fun buildWatermarkParam(): WatermarkParam? {
        val watermark = watermark ?: return null

        return WatermarkParam().apply {
            this.bitmap = watermark
            this.rect = watermarkRect
        }
    }

    /**
     * Set to true on the main thread right after the exporter's export call, and back to false in
     * the finish, failure and cancel callbacks.
     */
    private var exporting = false

    /**
     * Sends a null drawArea to the engine. replaceImage makes the same call with an area supplied
     * by the caller.
     */
    override fun replaceRes(resId: Int, newResPath: String?, replaceType: String?) {
        val param = SPImageParam()
        param.layerId = resId
        param.resPath = newResPath
        param.resType = replaceType
        param.drawArea = null

        when {
            exporter != null -> {
                exporter?.replaceRes(param)
            }
            else -> {
                slideController?.replaceRes(param)
            }
        }
    }

    override fun replaceImage(resId: Int, newResPath: String?, replaceType: String?, rectf: RectF?) {
        val param = SPImageParam()
        param.layerId = resId
        param.resPath = newResPath
        param.resType = replaceType
        param.drawArea = rectf

        when {
            exporter != null -> {
                exporter?.replaceRes(param)
            }
            else -> {
                slideController?.replaceRes(param)
            }
        }
    }

    /**
     * Takes the last id listed for the engine type, so ids [3, 7] give 7. When the list is empty
     * or its last id is negative, a new id is registered through the exporter if one exists, or
     * through the preview controller otherwise. It returns -1 without registering when there is no
     * slide info or the id list is null.
     */
    override fun findEngineLayerId(engineType: Int): Int {
        var layerId = -1
        val slideInfo = slideController?.getSlideInfo()
        if (slideInfo != null) {
            val ids = slideInfo.getLayerIds(engineType)
            if (ids != null) {
                for (id in ids) {
                    layerId = id
                }
                val layerIdRequest = LayerIdRequest()
                layerIdRequest.engineType = engineType
                if (layerId < 0) {
                    layerId = if (exporter != null) {
                        exporter!!.registerLayerId(layerIdRequest)
                    } else {
                        slideController!!.registerLayerId(layerIdRequest)
                    }
                }
            }
        }
        return layerId
    }

    override fun onPlayControllerPause() {
        slideController?.pause()
    }

    /**
     * Hides all overlay text views, the same way seekTo does.
     */
    override fun onPlayControllerResume() {
        slideController?.resume()
        aeTextViews.forEach {
            it.setVisible(View.GONE)
        }
    }

    override fun onPlayControllerDestroy() {
        slideController?.destroy()
    }

    override fun setExportCallback(callback: IExportCallback?) {
        this.exportCallback = callback
    }


    override fun setDecodeDisableMediaCodec(disable: Boolean) {

    }

    /**
     * Returns null when neither an exporter nor a controller exists.
     */
    override fun registerLayerId(engineType: Int): Int? {
        val layerIdRequest = LayerIdRequest()
        layerIdRequest.engineType = engineType
        return if (exporter != null) {
            exporter?.registerLayerId(layerIdRequest)
        } else {
            slideController?.registerLayerId(layerIdRequest)
        }
    }

    override fun registerFont(res: SPFontInfo) {
        when {
            exporter != null -> {
                exporter?.registerFont(res)
            }
            else -> {
                slideController?.registerFont(res)
            }
        }
    }

    override fun registerFonts(res: List<SPFontInfo>) {
        when {
            exporter != null -> {
                exporter?.registerFonts(res)
            }
            else -> {
                slideController?.registerFonts(res)
            }
        }
    }

    /**
     * Puts the bitmap itself in the param, leaves the path and type fields blank, and uses the
     * caller's area as the draw area.
     */
    override fun replaceExtraImage(
        layerId: Int,
        bitmap: Bitmap,
        replaceImageLayerInSizeRangeRect: RectF?
    ) {
        val spImageParam = SPImageParam()
        spImageParam.layerId = layerId
        spImageParam.resType = ""
        spImageParam.resPath = ""
        spImageParam.drawArea = replaceImageLayerInSizeRangeRect
        spImageParam.bitmap = bitmap

        when {
            exporter != null -> {
                exporter?.replaceRes(spImageParam)
            }
            else -> {
                slideController?.replaceRes(spImageParam)
            }
        }
    }

    /**
     * Looks up or registers the layer id for engine type 4 and stamps it on the config before
     * handing the config to the transform component. The id is kept in layerId for the export
     * path.
     */
    override fun setBgMusicConfig(musicConfig: IMusicConfig?) {
        layerId = findEngineLayerId(4)
        musicConfig?.setLayerId(layerId)
        transformComponent.setBgMusicConfig(musicConfig)
        this.bgMusicConfig = musicConfig
    }

    /**
     * A null drawable clears the watermark.
     */
    override fun setWatermark(drawable: Drawable?) {
        if (drawable == null) {
            this.watermark = null
        } else {
            this.watermark = drawableToBitmap(drawable)
        }
    }

    /**
     * decodeResource returns null when the resource cannot be decoded, which leaves no watermark
     * set.
     */
    override fun setWatermark(resId: Int) {
        this.watermark =
            BitmapFactory.decodeResource(context.resources, resId, BitmapFactory.Options())
    }

    override fun setMelleZaContainer(containerView: ViewGroup) {
        this.melleZaContainer = containerView
    }

    /**
     * Each of these setters forwards to the transform component now and keeps the list for
     * exportWithEngine.
     */
    override fun setStickerView(stickerViews: List<IStickerView>) {
        transformComponent.setStickerView(stickerViews)
        this.stickerViews = stickerViews
    }

    override fun setDynamicTextView(dynamicTexts: List<IDynamicTextView>) {
        transformComponent.setDynamicTextView(dynamicTexts)
        this.dynamicTextViews = dynamicTexts
    }

    override fun setDyTextConfigs(textElements: List<IDynamicTextConfig>) {
        transformComponent.setDyTextConfig(textElements)
        this.dyTextConfigs = textElements
    }

    /**
     * 图片导出的画笔
     */
    private val paint by lazy { Paint() }

    /**
     * 控制绘制的清晰度
     */
    private val drawFilter by lazy { PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }
    /**
     * Reused by every drawScaledBitmap call and reset before each use.
     */
    private val srcRect by lazy { Rect() }
    private val dstRect by lazy { RectF() }

    /**
     * Stretches the whole source bitmap over the canvas from (0, 0) to targetWidth by targetHeight
     * + 1, ignoring the source aspect ratio. Example: a 540x960 layer on a 1080x1920 canvas is
     * drawn into 0..1080 by 0..1921.
     */
    private fun drawScaledBitmap(
        src: Bitmap,
        targetWidth: Int,
        targetHeight: Int,
        canvas: Canvas
    ) {
        srcRect.setEmpty()
        dstRect.setEmpty()
        srcRect.set(0, 0, src.width, src.height)
        dstRect.set(0f, 0f, targetWidth.toFloat(), targetHeight + 1f)
        canvas.drawBitmap(
            src, srcRect,
            dstRect, paint
        )
    }

    /**
     * 导出图片
     *  @param targetPath 图片路径
     */
    private fun exportAsImage(targetPath: String) {
        // Export start is reported synchronously, before any drawing happens.
        notifyExportStart(this)

        val stickerList: MutableList<IStickerView> = ArrayList()

        val staticComponent = ComponentFactory.instance.melleZaComponent!!
        val melleZaView = staticComponent.getMelleZaView()
        // Stickers are switched out of edit mode before capture and are drawn last, above all
        // static-edit layers.
        melleZaContainer?.children?.forEach { view ->
            val childView = (view as? IStickerView) ?: return@forEach
            childView.setInEdit(false)
            stickerList.add(childView)
        }

        // Export
        val screenWidth = ScreenSizeUtil.getScreenWidth()
        // The output size depends on ComponentBaseConfig.aspectRatio and the screen. With 1.0 it
        // is a square of the shorter screen side. With 0.5625 and a screen at least 720 wide, a
        // 1080x2400 screen (ratio 2.22, above 1.7786666) gives 1080x1920, while 1080x1800 (ratio
        // 1.67) gives 1011x1800. Any other ratio gives width by width*0.5622189, so a width of
        // 1080 gives 1080x607. Screens narrower than 720 use fixed sizes.
        val screenHeight = ScreenSizeUtil.getScreenHeight()

        val ratio = ComponentBaseConfig.aspectRatio
        val (stickerWidth, stickerHeight) = when (ratio) {
            1.0f -> {
                val value = screenWidth.coerceAtMost(screenHeight)
                value to value
            }
            0.5625f -> {
                if (screenWidth >= 720) {
                    if ((1.0f * screenHeight / screenWidth) > 1.7786666f) {
                        screenWidth to (screenWidth * 1.7786666f).toInt()
                    } else {
                        (screenHeight * 0.5622189f).toInt() to screenHeight
                    }
                } else {
                    720 to 1280
                }
            }
            else -> {
                if (screenWidth >= 720) {
                    screenWidth to (screenWidth * 0.5622189f).toInt()
                } else {
                    720 to 405
                }
            }
        }

        val finalBitmap = Bitmap.createBitmap(stickerWidth, stickerHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(finalBitmap)
        // The canvas starts filled with the static component's background color. The draw filter
        // adds anti-alias and bitmap filtering to every scaled bitmap drawn on it.
        canvas.drawColor(staticComponent.getBgColor())
        canvas.drawFilter = drawFilter

        // Children of the static-edit view are drawn in child order, so later children cover
        // earlier ones. Cell views supply a bitmap for the output width, and dynamic text views
        // are captured after leaving edit mode. Each temporary bitmap is recycled right after
        // drawing, and null bitmaps are skipped.
        if (melleZaView != null) {
            val melleZaGroup = melleZaView as ViewGroup
            val childCount = melleZaGroup.childCount
            for (i in 0 until childCount) {
                val view = melleZaGroup.getChildAt(i)
                if (view is IStaticCellView) {
                    val bitmap: Bitmap? =
                        view.getImageLayerBitmap(stickerWidth)
                    if (bitmap != null) {
                        drawScaledBitmap(bitmap, stickerWidth, stickerHeight, canvas)
                        bitmap.recycle()
                    }
                } else if (view is IDynamicTextView) {
                    view.setInEdit(false)
                    val bitmap: Bitmap? = captureView(view)
                    if (bitmap != null) {
                        drawScaledBitmap(bitmap, stickerWidth, stickerHeight, canvas)
                        bitmap.recycle()
                    }
                }
            }
        }
        if (stickerList.isNotEmpty()) {
            for (stickerView in stickerList) {
                val bitmap: Bitmap? = captureView(stickerView as View)
                if (bitmap != null) {
                    drawScaledBitmap(bitmap, stickerWidth, stickerHeight, canvas)
                    bitmap.recycle()
                }
            }
        }

        // draw watermark
        if (watermark != null && !watermark!!.isRecycled) {
            // The watermark is drawn at its own pixel size. Its top-left is at rect.left and
            // rect.top taken as fractions of the output size. It is recycled and cleared
            // afterwards, so the next export has none until one is set again.
            canvas.drawBitmap(
                watermark!!,
                stickerWidth * watermarkRect.left,
                stickerHeight * watermarkRect.top,
                paint
            )
            watermark!!.recycle()
            watermark = null
        }

        // Saving runs on a new thread and creates the parent directories when the file does not
        // exist yet. The bitmap is recycled after saving either way, and the result is posted to
        // the main thread with code 0. A successful save is also broadcast to the media scanner.
        thread {
            val file = File(targetPath)
            if (!file.exists() && file.parentFile != null) {
                file.parentFile?.mkdirs()
            }
            val result = BitmapUtil.saveBitmap(
                finalBitmap, targetPath
            )
            finalBitmap.recycle()
            if (result) {
                broadcastMediaScan(targetPath)
                mainHandler.post {
                    exportCallback?.onExportFinish(true, 0)
                }
            } else {
                mainHandler.post {
                    exportCallback?.onExportFinish(false, 0)
                }
            }
        }
    }

    /**
     * Destroys the exporter and drops its listener. After this, routing falls back to the preview
     * controller.
     */
    private fun closeExporter() {
        exporter?.apply {
            destroy()
            setExportListener(null)
        }
        exporter = null
    }

    /**
     * Destroys the preview and closes any earlier exporter before creating a new one, so an
     * earlier exporter never stays attached. The rest runs in a Default coroutine: it loads the
     * stored resources and replays the settings, then a separate Main coroutine sets up audio or
     * music and reloads the transform component. After the segment manager builds the export
     * static-edit config, the stored layer visibility is replayed and export starts on the main
     * thread, waiting for export segments to be prepared when there are any.
     */
    private fun exportWithEngine(targetPath: String, audioSource: Boolean?) {
        destroyPreviewCondition()
        closeExporter()
        exporter = SlideExporter.create(context)

        CoroutineScope(Dispatchers.Default).launch {
            exporter?.apply {
                setExportListener(this@PlayerManager)
                loadRes(resPath!!, fileName!!, audioEnabled)
                setLogLevel(logLevel)
                // A resolution with a zero side leaves the exporter's own resolution in place.
                if (slideResolution.x != 0 && slideResolution.y != 0) {
                    getConfig()?.setTargetResolution(slideResolution)
                }
                getConfig().setTempDir(tempExportDir)

                // Watermarking is turned on only when a watermark bitmap is set.
                buildWatermarkParam()?.let { watermarkParam ->
                    getConfig()?.setWatermarkEnabled(true)
                    this.setWatermark(watermarkParam)
                }
            }

            bgMusicConfig?.setLayerId(layerId)

            val scope = CoroutineScope(Dispatchers.Main)

            scope.launch {
                // audioSource comes from the preview config's audio flag. True replaces the audio
                // layer with the param below; false or null falls back to the stored music config.
                if (audioSource == true) {
                    exporter?.replaceRes(
                        SPAudioParam().apply {
                            resType = "/"
                            this.layerId = this@PlayerManager.layerId
                        }
                    )
                } else {
                    // 没有音频，兼容旧逻辑，设置bgMusicConfig
                    transformComponent.setBgMusicConfig(bgMusicConfig)
                }

                // 静态编辑
                transformComponent.setMelleZaConfig(staticElements, triggerBean)
                //文字
                transformComponent.setAeTextConfig(
                    ComponentFactory.instance
                        .melleZaComponent!!.getAeTextLayers(),
                    triggerBean
                )

                transformComponent.setAeTypefaces(
                    ComponentFactory.instance.melleZaComponent!!.getAeTypeface()
                )

                // 动态文字
                transformComponent.setDynamicTextView(dynamicTextViews)
                // 贴纸
                transformComponent.setStickerView(stickerViews)
                // 动态文字config
                transformComponent.setDyTextConfig(dyTextConfigs)
            }

            // Only one job is built here. awaitAll suspends until the export static-edit config is
            // ready, and the Main coroutine launched above is not awaited.
            val jobs = listOf(async(Dispatchers.Default) {
                VideoSegmentManager.getInstance(context).setExportMelleZaConfig(
                    staticElements,
                    triggerBean
                )
            })
            jobs.awaitAll()
            layerVisibility.forEach { (engineId, visible) ->
                exporter?.setLayerVisible(engineId, visible)
            }


            // When export segments exist, export starts from the segment manager's ready callback
            // on a fresh Main coroutine; otherwise this coroutine switches to Main directly.
            // exporting becomes true only after export has been called.
            if (VideoSegmentManager.getInstance(context).hasExportSegments()) {
                VideoSegmentManager.getInstance(context).prepareExportSegments {
                    CoroutineScope(Dispatchers.Main).launch {
                        exporter?.export(targetPath)
                        exporting = true
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    exporter?.export(targetPath)
                    exporting = true
                }
            }
        }

    }

    /**
     * The audio flag is read from the preview controller's config. It is null when there is no
     * controller or config, and null takes the music-config branch.
     */
    private fun exportAsVideo(path: String) {
        val audioSource = slideController?.getConfig()?.isAudioEnabled()
        exportWithEngine(path, audioSource)
    }

    /**
     * Segment tasks are cancelled before the exporter, and a NullPointerException from either call
     * is swallowed. Cleanup happens in onSlideExportCancel when the exporter reports it.
     */
    override fun cancelExport() {
        try {
            VideoSegmentManager.getInstance(context).cancelTasks()
            exporter?.cancel()
        } catch (e: NullPointerException) {
        }// do nothing
    }

    /**
     * Forwarded on whatever thread the exporter calls from, without posting to the main thread.
     */
    override fun onSlideExportProgress(exporter: SlideExporter, progress: Float) {
        exportCallback?.onExportProgress(progress)
    }

    /**
     * Stops segment work, resumes the preview controller and closes the exporter before reporting,
     * so callback code already sees calls routed to the preview controller. The engine's code is
     * passed both as the finish code and as the failure code.
     */
    override fun onSlideExportFailure(exporter: SlideExporter, msg: Int) {
        VideoSegmentManager.getInstance(context).cancelTasks()
        slideController?.resume()
        closeExporter()
        exportCallback?.onExportFinish(false, msg)
        exportCallback?.onSlideExportFailure(exporter, msg)
        exporting = false
    }

    override fun onSlideExportFinish(exporter: SlideExporter, path: String?) {
        slideController?.resume()
        // The finished exporter is detached at once and destroyed off the main thread while the
        // caller is notified at once. Calls route back to the preview controller immediately.
        this.exporter = null
        CoroutineScope(Dispatchers.Default).launch {
            exporter.apply {
                destroy()
                setExportListener(null)
            }
            // Uses the stored targetPath, not the path argument.
            broadcastMediaScan(targetPath)
        }
        exportCallback?.onExportFinish(true, 0)
        exporting = false
    }

    //导出——开始
    override fun onSlideExportStart(exporter: SlideExporter) {
        // Video exports report their start through this post, while image exports call
        // notifyExportStart directly.
        mainHandler.post { notifyExportStart(this) }
    }

    override fun onSlideExportErrorInfo(exporter: SlideExporter, errorType: Int, msg: String?) {
        exportCallback?.onSlideExportErrorInfo(exporter, errorType, msg)
    }

    override fun onSlideExportCancel(exporter: SlideExporter) {
        VideoSegmentManager.getInstance(context).cancelTasks()
        slideController?.resume()
        closeExporter()
        exportCallback?.onExportCancel()
        exporting = false
    }

    override fun onSlidePlay(preview: SlidePreviewView) {
        mainHandler.post { notifyPreviewPlay(this) }
    }

    //预览——停止
    override fun onSlideStop(preview: SlidePreviewView) {
        mainHandler.post { notifyPreviewStop(this) }
    }

    override fun onSlideError(preview: SlidePreviewView, errorType: Int, msg: String?) {
        previewCallback?.onSlideError(preview, errorType, msg)
    }

    /**
     * For each position reported here, the transform component first renders for that position,
     * then the segment manager may supply a resource for it. replaceRes sends that resource to the
     * exporter because one is set. A live exporter with slide info is required, or the !! throws.
     */
    override fun glOnSlideExportPrepareRender(exporter: SlideExporter, position: Long) {
        transformComponent.renderFrameBitmap(
            position
        )
        val slideInfo = this.exporter?.getSlideInfo()!!
        val slideInfoDuration = slideInfo.getDuration().toFloat()
        val replaceParam =
            VideoSegmentManager.getInstance(context).getExportReplaceParam(
                position,
                slideInfoDuration
            )
        replaceParam?.let {
            replaceRes(replaceParam)
        }

    }

    override fun onSlideLoadResReady(preview: SlidePreviewView) {
    }

    override fun onSlideResume(preview: SlidePreviewView) {
        mainHandler.post { notifyPreviewResume(this) }
    }

    override fun onSlideExportInit(exporter: SlideExporter) {
    }

    override fun onSlideExportResReady(exporter: SlideExporter) {
    }

    /**
     * Without slide info the duration is -1 and no segment lookup happens. Any replacement goes
     * through replaceRes, so it reaches the exporter instead while one is set. The preview
     * callback then runs in a Main coroutine.
     */
    override fun glOnSlidePrepareRender(preview: SlidePreviewView, position: Long) {
        Logger.log("segment_task", "glOnSlidePrepareRender${position}")
        val slideInfo = slideController?.getSlideInfo()
        val slideInfoDuration = slideInfo?.getDuration()?.toFloat() ?: -1f
        if (slideInfoDuration > -1) {
            val replaceParam =
                VideoSegmentManager.getInstance(context).getPreviewReplaceParam(
                    position,
                    slideInfoDuration
                )
            replaceParam?.let {
                replaceRes(replaceParam)
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
            previewCallback?.glOnSlidePrepareRender(position)
        }
    }

    override fun onSlidePause(preview: SlidePreviewView) {
        mainHandler.post { previewCallback?.onSlidePause() }
    }

    //预览——进度
    override fun onSlidePlayProgress(preview: SlidePreviewView, position: Long) {
        // Stored before posting, so startPreview and seekTo(null) use the newest position.
        this.position = position
        mainHandler.post { notifyPlayProgress(this, position) }
    }

    override fun onSlideReady(preview: SlidePreviewView) {
        // A ready slide starts over, so the next startPreview calls play rather than resume.
        position = 0
        mainHandler.post { notifyPreviewReady(this) }
    }

    override fun isSeeking(): Boolean {
        return slideController?.let {
            it.isSeeking()
        } ?: false
    }

    /**
     * Central routing: the exporter first, then the preview controller, and nothing when neither
     * exists.
     */
    override fun replaceRes(newResParam: SPResParam) {
        when {
            exporter != null -> {
                exporter?.replaceRes(newResParam)
            }
            else -> {
                slideController?.replaceRes(newResParam)
            }
        }
    }

    override fun onSlideDestroy(preview: SlidePreviewView) {
    }

    private fun notifyExportStart(manager: PlayerManager) {
        manager.exportCallback?.onExportStart()
    }

    /**
     * 截取 View 生成 Bitmap
     *
     * @param view 待截取的 View
     * @return Bitmap
     */
    private fun captureView(view: View): Bitmap? {
        // Returns null for a view that has not been measured. Otherwise it draws the view at its
        // measured size onto a transparent ARGB bitmap, which the caller must recycle.
        val measuredWidth = view.measuredWidth
        val measuredHeight = view.measuredHeight
        if (measuredWidth <= 0 || measuredHeight <= 0) {
            return null
        }
        val bitmap: Bitmap =
            Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
                ?: return null

        // 制作一块画布
        val canvas = Canvas(bitmap)
        // 绘制透明背景
        canvas.drawColor(Color.TRANSPARENT)
        // 绘制 View
        view.draw(canvas)
        return bitmap
    }

    /**
     * Uses the drawable's intrinsic size, so a drawable that reports no intrinsic size (-1) makes
     * createBitmap throw. Opaque drawables get RGB_565, and all others get ARGB_8888 to keep
     * transparency.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        val bitmap = Bitmap.createBitmap(
            width, height,
            if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    // ###################################################################################
    // ######################## PlayerManager private functions ##########################
    // ###################################################################################
    private fun notifyFrameImage(callback: FrameCallback, time: Long, bitmap: Bitmap?) {
        // Null frames are dropped without a callback; other frames are delivered on the main
        // thread.
        if (bitmap != null) {
            CoroutineScope(Dispatchers.Main).launch {
                callback.onSPFrameImage(time, bitmap)
            }
        }
    }

    private fun notifyPlayProgress(manager: PlayerManager, position: Long) {
        manager.previewCallback?.onSlidePlayProgress(position)
    }

    /**
     * A null path does nothing. Otherwise a media scanner broadcast is sent for the file so that
     * it appears in media listings.
     */
    private fun broadcastMediaScan(targetPath: String?) {
        if (targetPath == null) return
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(File(targetPath))
        context.sendBroadcast(intent)
    }

    private fun notifyPreviewReady(manager: PlayerManager) {
        manager.previewCallback?.onSlideReady()
    }


    private fun notifyPreviewStop(manager: PlayerManager) {
        manager.previewCallback?.onSlideStop()
    }

    private fun notifyPreviewResume(manager: PlayerManager) {
        manager.previewCallback?.onSlideResume()
    }

    private fun notifyPreviewPlay(manager: PlayerManager) {
        manager.previewCallback?.onSlidePlay()
    }

}
