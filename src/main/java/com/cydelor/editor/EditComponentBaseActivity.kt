/*
 * Hosts a template-driven photo editor. It sizes a display container to the template's aspect
 * ratio, loads the input image and downsamples it if needed, and hands both to the MelleZa
 * component. Start-up is gated by two flags: one is set when the container has been measured, the
 * other when the template directory and ratio are resolved. Whichever finishes last calls
 * initComponent, which leads to initMelleZaConfig and, once the component reports its conditions
 * and default effects, to bindEditableLayers and onComponentReady. The layers in editLayers then
 * drive the touch overlay, the cutout page, hiding during comparison and restoring the default
 * float. Saving draws every cell's layer bitmap onto one canvas on a worker thread, writes it,
 * then inserts the file on the IO dispatcher.
 */
package com.cydelor.editor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.children
import com.melnetor.gallery.util.ClickUtil
import com.cydelor.common.photoeditor.PhotoPathHelper
import com.cydelor.common.util.BitmapUtil
import com.cydelor.common.util.SavePathUtil
import com.cydelor.advanceditor.editbase.util.LogUtil
import com.cydelor.common.utils.ToastUtil
import com.cydelor.editor.cutout.CutoutActivity
import com.cydelor.editor.cutout.CutoutLayer
import com.cydelor.editor.cutout.FloatItemInfo
import com.cydelor.editor.cutout.FloatingItem
import com.cydelor.fxeditor.R
import com.cydelor.mediabridgelib.util.ScreenSizeUtil
import com.cydelor.store.extension.model.TemplateItem
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.adsorption.AdsorptionHelper
import com.calnonex.component.base.component.segment.KSizeLevel
import com.calnonex.component.base.component.segment.SegmentConfig
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.ProcessMode
import com.calnonex.component.base.edit.processor.IEditProcessor
import com.cydelor.base.util.FileUtil
import com.cydelor.editor.util.ImageUtil
import com.calnonex.component.melleza.bean.MelleZaConfig
import com.calnonex.component.melleza.view.StaticModelRootView
import com.cydelor.editor.ImageSizeConfig as ImageConfig
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Subclasses supply the asset folder, the config file name, the template directory check and the
 * reaction once the component is ready. Sizing, loading, layer binding, touch setup and export are
 * driven from here through the lifecycle overrides.
 */
abstract class EditComponentBaseActivity : EditBaseActivity() {

    /**
     * Set once the display container is measured with a non-zero size. Together with initFinished
     * it decides which of the two start-up paths calls initComponent.
     */
    private var layoutReady = false
    /**
     * Set only after templateDir and videoRatio have both been assigned in the initViews
     * coroutine.
     */
    private var initFinished = false
    /**
     * Holds the template folder for a template item. Without one, it holds the config file path
     * inside the copied asset directory.
     */
    private var templateDir: String? = null
    /**
     * Width divided by height for the container: 1.0 for a "1:1" template, otherwise 9/16.
     */
    private var videoRatio: Float? = null

    /**
     * Measured container size from the pre-draw listener. It is non-null by the time initComponent
     * runs.
     */
    private var layoutSize: Point? = null
    /**
     * Container size after fitting to videoRatio. It is assigned in initComponent and read by
     * initMelleZaConfig, so it must not be read before initComponent.
     */
    private lateinit var containerSize: Point
    /**
     * Released in onDestroy when set.
     */
    private var processor: IEditProcessor? = null

    /**
     * Template passed with the cutout_template extra. Null selects the bundled asset template, and
     * then no float defaults are recorded.
     */
    protected var templateItem: TemplateItem? = null

    /**
     * Taken from ComponentFactory in initViews; onDestroy checks isInitialized before clearing it.
     */
    protected lateinit var melleZaComponent: IMelleZaComponent

    /**
     * adsorption help
     */
    private val adsorptionHelper = AdsorptionHelper()

    /**
     * Editable layers(cells)
     */
    private val editLayers = mutableListOf<CutoutLayer>()

    /**
     * coroutine scope
     */
    protected val scope = MainScope()

    /**
     * default float items, used to recover the default float.
     */
    private var floatItems = mutableListOf<FloatItemInfo>()

    /**
     * Fits the container to videoRatio and refreshes the adsorption area from the resized
     * container. It then prepares the input image on the main scope: at sample size 1 or less the
     * original path is only validated; otherwise a downsampled copy is decoded on IO and saved to
     * a temp file whose path replaces the original. A usable path goes on to initMelleZaConfig,
     * anything else to onLoadFailed. It needs layoutSize and videoRatio, which the two start-up
     * flags guarantee.
     */
    private fun initComponent() {
        // calculate container size first
        layoutSize!!.apply {
            // With a measured 1080x1600 container and ratio 0.5625, the result is 900x1600 (see
            // calculateResize).
            containerSize = calculateResize(x, y, videoRatio!!)
            Log.d("EditComponentBase", "jdoe::init after calculate. w=${containerSize.x}, h=${containerSize.y}")
        }
        // resize container
        setViewSize(displayContainer, containerSize.x, containerSize.y)
        // update adsorption area
        adsorptionHelper.updateAdsorptionArea(displayContainer)

        /**
         * init after container size set
         */
        var path = intent.getStringExtra("path")!!
        scope.launch {
            // load and compress input image
            val maxSize = ImageConfig.getMaxImageSize()
            val inSize = BitmapUtil.calculateSampleSize(path, maxSize, maxSize)
            var success = false
            // A sample size of 1 or less means the image already fits within the maximum size.
            if (inSize <= 1) {
                // check if the original image is ok.
                success = isValidImage(path)
            } else {
                val downscaledPath = async(Dispatchers.IO) {
                    val compressed = BitmapUtil.decodeFile(path, inSize, true)
                    // save the bitmap to temp
                    return@async saveBitmapToTemp(compressed)
                }
                val newPath = downscaledPath.await()
                // A null or empty path means the decode or temp save failed, so success stays
                // false.
                if (!newPath.isNullOrEmpty()) {
                    path = newPath
                    success = true
                }
            }
            if (success) {
                initMelleZaConfig(path)
            } else {
                onLoadFailed()
            }
        }
    }

    /**
     * Builds the component config from templateDir and the fitted container size, registers the
     * callback, then applies the config. The template id is the last path segment of templateDir.
     * For a template item that is the template folder name; for the asset template it is the
     * config file name.
     */
    private fun initMelleZaConfig(realPath: String) {
        // 初始化component
        val path = templateDir!!
        Log.d("EditComponentBase", "jdoe::template id=${path.substringAfterLast(File.separator)},path=$realPath")
        val config = MelleZaConfig(
                context = this,
                rootPath = templateDir.toString(),
                supportSegment = false,
                templateId = path.substringAfterLast(File.separator),
                containerWidth = containerSize.x.toFloat(),
                containerHeight = containerSize.y.toFloat(),
                initResLoader = true
        )
        config.processMode = ProcessMode.STRICT
        Log.d(
                "EditComponentBase",
                "jdoe::init static edit config. container size, w=${displayContainer.width.toFloat()}, h=${displayContainer.height.toFloat()}"
        )
        // The callback is registered before setConfig so it is already in place when the component
        // reports that its conditions are ready.
        melleZaComponent.setCallback(object : IMelleZaCallback {
            override fun conditionReady() {
                /**
                 * conditions are set, the view of static component can be added to the container.
                 */
                Log.d("EditComponentBase", "jdoe::conditionReady.")
                val view = melleZaComponent.getMelleZaView()
                // The component view is sized to the container's current size and constrained on
                // all four sides to displayContainer.
                val layoutParams = ConstraintLayout.LayoutParams(displayContainer.width, displayContainer.height).apply {
                    leftToLeft = displayContainer.id
                    rightToRight = displayContainer.id
                    topToTop = displayContainer.id
                    bottomToBottom = displayContainer.id
                }
                // display component view
                if (view?.parent != null) {
                    (view.parent as ViewGroup).removeView(view)
                }
                // A view still attached elsewhere is detached just above, since ViewGroup.addView
                // rejects a child that already has a parent.
                displayContainer.addView(view, layoutParams)
                view?.setOnClickListener(null)
                view?.requestLayout()
                // process default effect
                melleZaComponent.setBitmapToLayer(listOf(realPath))
                Log.d("EditComponentBase", "jdoe::autoProcessEffect.")
                // The completion block checks each model cell's readiness, binds the editable
                // layers and then notifies the subclass. Binding must happen here, because the
                // cells' buffered bitmaps only exist after the default effects have run.
                melleZaComponent.autoProcessEffect {
                    // default effects are processed.
                    setAllCellsReady(true)
                    (view as StaticModelRootView?)?.getModelCells()?.forEach { imageCell ->
                        if (!melleZaComponent.isCellReady(imageCell.layerId)) {
                            setAllCellsReady(false)
                        }
                    }
                    // bind editable layers. bufferBitmap must be obtained from cell after default effect executed.
                    bindEditableLayers()
                    Log.d("EditComponentBase", "jdoe::autoProcessEffect done.")
                    // notify component ready
                    onComponentReady()
                }
            }

            // The remaining callbacks are empty, so clicks, deletions, swaps and effect progress
            // reported by the component are not acted on here.
            override fun editAbleMediaLayerClicked(tag: String?) {}
            override fun deleteCellImg(tag: String?) {}
            override fun clickEmptyCellToAddImg(tag: String?) {}
            override fun finisSwapLayers(tag1: String, tag2: String) {}
            override fun finishHandleEffect() {}
            override fun startHandleEffect() {}
        })
        // init with config
        melleZaComponent.setConfig(config)
    }

    /**
     * Reached when the input image is invalid or could not be downsampled. It closes the page
     * after a load-failure toast.
     */
    private fun onLoadFailed() {
        dismissLoading()
        ToastUtil.show(this, R.string.edt_tst_load_failed)
        finish()
    }

    /**
     * Called from onCutoutClick.
     */
    private fun openCutoutPage() {
        // This is the front layer's cell, because onCutoutClick sets the current layer id just
        // before calling this method.
        val cell = melleZaComponent.getCurrentEditCellView()
        // Throws if no FRONT layer was bound.
        val frontLayer = findFrontLayer()!!
        val layerId = frontLayer.layerId!!
        val bgCell = melleZaComponent.getBgCellViewViaFrontLayerId(layerId)
        Log.d("EditComponentBase", "jdoe::openCutoutPage layerId=$layerId, bgCellView=$bgCell")
        // Mask and front paths come from the current cell, while the background path comes from
        // the bg cell linked to the same front layer id. Any of them is null when its cell is
        // missing.
        val maskPath = cell?.maskBitmapPath
        val frontPath = cell?.frontBitmapPath
        val bgPath = bgCell?.frontBitmapPath
        Log.d("EditComponentBase", "jdoe::openCutoutPage mask=$maskPath, front=$frontPath, bg=$bgPath")
        val intent = Intent(this, CutoutActivity::class.java).apply {
            putExtra("cutout_edit_open_flag", 0)
            putExtra("cutout_edit_layer_id", layerId)
            // bg_bitmap_path
            putExtra("cutout_intent_bg_img_path", bgPath)
            // front_bitmap_path
            putExtra("cutout_intent_front_img_path", frontPath)
            // mask_bitmap_path
            putExtra("cutout_intent_mask_img_path", maskPath)
        }
        // Request code 10002 identifies the cutout page's result.
        startActivityForResult(intent, 10002)
    }

    /**
     * Re-centres pivots on the touch overlay for every child of each float media cell that is a
     * ViewGroup. It does nothing when the component view is not a StaticModelRootView.
     */
    private fun refreshTouchTargets() {
        val rootView = melleZaComponent.getMelleZaView() as? StaticModelRootView ?: return
        rootView.getFloatMediaCells()?.forEach { cellView ->
            if (cellView is ViewGroup) {
                cellView.children.forEach { child ->
                    findViewById<EditComponentTouchView>(R.id.edit_touch).centerPivot(child)
                }
            }
        }
    }

    /**
     * Returns the first FLOAT layer in bind order. Returns null before bindEditableLayers has run
     * or when no float layer exists.
     */
    protected fun findFloatLayer(): CutoutLayer? {
        for (layer in editLayers) {
            if (layer.viewType == CellTypeEnum.FLOAT.viewType) {
                return layer
            }
        }
        return null
    }

    /**
     * Returns the first FRONT layer in bind order, or null when none is bound.
     */
    protected fun findFrontLayer(): CutoutLayer? {
        for (layer in editLayers) {
            if (layer.viewType == CellTypeEnum.FRONT.viewType) {
                return layer
            }
        }
        return null
    }

    /**
     * Hands the cell's translation-type layer views to the touch overlay, then re-centres pivots.
     * The work is posted to the cell view so it runs after that view's pending layout. When other
     * components exist, the pivot refresh waits one more post on the first of them so its layout
     * has also settled. An unknown layer id returns without effect.
     */
    protected fun refreshTouchForLayer(layerId: String) {
        val cellView = melleZaComponent.getCellViewViaLayerId(layerId) ?: return
        (cellView as View).post {
            val components = cellView.translationTypeLayerViews
            findViewById<EditComponentTouchView>(R.id.edit_touch).setComponents(components)
            LogUtil.d(
                    "EditComponentBase", "jdoe::refresh touch. " +
                    "cell view=${cellView.hashCode()}, size=${components.size}, layer=$layerId"
            )
            // The cell itself is excluded, so only its companion views decide whether an extra
            // post is needed.
            val restComponents = components.filter { it != cellView }
            if (restComponents.isNotEmpty()) {
                (restComponents[0] as View).post {
                    refreshTouchTargets()
                }
            } else {
                refreshTouchTargets()
            }
        }
    }

    /**
     * Writes the width and height into the existing layout params and reassigns them, so the view
     * requests a new layout.
     */
    private fun setViewSize(v: View, w: Int, h: Int) {
        val layoutParams = v.layoutParams
        layoutParams.width = w
        layoutParams.height = h
        v.layoutParams = layoutParams
    }

    /**
     * Writes the bitmap with quality 100 to a .jpg file named with the current time in the temp
     * directory and returns its path. Returns null for a null or recycled bitmap, or when
     * saveBitmap reports failure. A failed createNewFile is only logged, so saveBitmap decides the
     * outcome.
     */
    private fun saveBitmapToTemp(bitmap: Bitmap?): String? {
        var path: String? = null
        if (bitmap != null && !bitmap.isRecycled) {
            val dir = File(PhotoPathHelper.getDirPath(this, "temp"))
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val file = File(dir, "ec_" + System.currentTimeMillis() + ".jpg")
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (BitmapUtil.saveBitmap(bitmap, file.absolutePath, 100)) {
                path = file.absolutePath
            }
        }
        return path
    }

    /**
     * Fits a box of the given ratio (width over height) inside the area. Width starts as the full
     * width times maxScale; if the height that ratio needs exceeds the area, the height is kept
     * and the width shrinks instead. For 1080x1600 at 0.5625 the needed height is 1920 > 1600, so
     * width becomes (1600*0.5625+0.5).toInt() = 900, giving 900x1600. For 1080x2000 the result is
     * 1080x1920. Adding 0.5 before toInt rounds to nearest.
     */
    private fun calculateResize(with: Int, height: Int, ratio: Float = 0.5625f, maxScale: Float = 1.0f): Point {
        var width = (with * maxScale + 0.5f).toInt()
        var layoutHeight = height
        val scaleHeight = (width / ratio + 0.5f).toInt()
        if (scaleHeight > height) {
            width = (height * ratio + 0.5f).toInt()
        } else {
            layoutHeight = scaleHeight
        }
        return Point(width, layoutHeight)
    }

    override fun onCompareChanged(enable: Boolean) {
        super.onCompareChanged(enable)
        // The float layer and touch overlay are shown while enable is true and hidden while it is
        // false.
        setFloatLayerHidden(!enable)
    }

    /**
     * Shows or hides the float layer's view, the touch overlay and all translation-type views of
     * the float cell together. Unlike findFloatLayer, the loop keeps the last FLOAT layer. With no
     * float layer bound, nothing changes, not even the overlay.
     */
    protected fun setFloatLayerHidden(hidden: Boolean) {
        var floatLayer: CutoutLayer? = null
        for (layer in editLayers) {
            if (layer.viewType == CellTypeEnum.FLOAT.viewType) {
                floatLayer = layer
            }
        }
        if (floatLayer != null) {
            if (!hidden) {
                floatLayer.view?.visibility = View.VISIBLE
                findViewById<EditComponentTouchView>(R.id.edit_touch).visibility = View.VISIBLE
                if ((floatLayer.viewType == CellTypeEnum.FRONT.viewType || floatLayer.viewType == CellTypeEnum.FLOAT.viewType) &&
                        floatLayer.viewType == CellTypeEnum.FLOAT.viewType) {
                    val cellView = floatLayer.view as IStaticCellView
                    cellView.translationTypeLayerViews.forEach {
                        (it as View).visibility = View.VISIBLE
                    }
                }
            } else {
                floatLayer.view?.visibility = View.GONE
                findViewById<EditComponentTouchView>(R.id.edit_touch).visibility = View.GONE
                if (floatLayer.viewType == CellTypeEnum.FLOAT.viewType) {
                    val cellView = floatLayer.view as IStaticCellView
                    cellView.translationTypeLayerViews.forEach {
                        (it as View).visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * - use `scope` to get the value of `templateItem` and the path to the configuration file
     * of the default resource
     */
    override fun initViews() {
        // Starts both start-up paths. A one-shot pre-draw listener records the container's
        // measured size. A main-scope coroutine resolves templateDir and videoRatio, copying
        // bundled assets on IO when needed. Each path sets its flag and calls initComponent only
        // if the other has already finished, so it runs once on the main thread, whichever path
        // completes last.
        super.initViews()
        // init the cutout view
        cutoutView.visibility = View.VISIBLE

        /**
         * in order to obtain the size of the display container.
         */
        OneShotPreDrawListener.add(displayContainer, Runnable {
            val layoutWidth = displayContainer.width
            val layoutHeight = displayContainer.height
            Log.d("EditComponentBase", "jdoe::init. layout w=$layoutWidth, h=$layoutHeight")
            // init after layout
            if (!layoutReady && layoutWidth > 0 && layoutHeight > 0) {
                // A zero width or height is ignored here, as is any run after layoutReady is
                // already set.
                layoutSize = Point(layoutWidth, layoutHeight)
                layoutReady = true
                if (initFinished) {
                    initComponent()
                }
            }
        })

        // create static edit component
        melleZaComponent = ComponentFactory.instance.melleZaComponent!!
        scope.launch {
            // A missing extra, or one of another type, gives null and selects the bundled asset
            // template.
            templateItem = intent.getParcelableExtra<Parcelable>("cutout_template") as? TemplateItem
            val item = templateItem
            if (item != null) {
                templateDir = PhotoPathHelper.getTemplateRootPath(this@EditComponentBaseActivity) +
                        File.separator + item.fileName
                // Any ratio string other than "1:1" falls back to 9/16.
                videoRatio = if (item.videoRatio == "1:1") 1.0f else (9f / 16)
            } else {
                val targetDir = File(
                        PhotoPathHelper.getAssetDirPath(
                                this@EditComponentBaseActivity, getAssetDir()
                        )
                )
                // Copies unless the directory already has entries and isTemplateDirValid returns
                // false for it. An absent or empty directory is always copied into.
                var shouldCopy = true
                if (targetDir.exists()) {
                    val files = targetDir.list()
                    val exists = files?.size ?: 0
                    // if it's already exist, should check whether it's ok.
                    if (exists > 0 && !isTemplateDirValid(targetDir)) {
                        shouldCopy = false
                    }
                }
                if (shouldCopy) {
                    withContext(Dispatchers.IO) {
                        Log.d("EditComponentBase", "jdoe::copying asset to app dir.")
                        FileUtil.copyAssets(this@EditComponentBaseActivity, getAssetDir(), targetDir.absolutePath)
                    }
                    Log.d("EditComponentBase", "jdoe::copyed asset to app dir.")
                }
                // templateDir points at the config file inside the copied directory, not at the
                // directory itself.
                templateDir = File(targetDir, getConfigFileName()).absolutePath
                videoRatio = 9f / 16
            }
            // The flag is set after templateDir and videoRatio, so initComponent never sees them
            // unset.
            initFinished = true
            if (layoutReady) {
                // The coroutine has resumed on the main thread after withContext, so runOnUiThread
                // runs the block immediately.
                runOnUiThread {
                    Log.d("EditComponentBase", "jdoe::do init component. root path=$templateDir, ratio=$videoRatio")
                    initComponent()
                }
            }
        }
    }

    /**
     * Called on the main thread after the default effects are applied and the editable layers are
     * bound.
     */
    protected abstract fun onComponentReady()

    /**
     * Used together with the directory's entry count to decide whether bundled assets are copied
     * again.
     */
    protected abstract fun isTemplateDirValid(file: File): Boolean

    /**
     * Name of the config file inside the copied asset directory. It also becomes the template id.
     */
    protected abstract fun getConfigFileName(): String

    /**
     * Asset folder that is copied into the app directory when no template item is supplied.
     */
    abstract fun getAssetDir(): String

    /**
     * Ignores clicks that ClickUtil rejects. It then makes the front layer current so
     * openCutoutPage reads the front cell; it throws if no front layer was bound.
     */
    override fun onCutoutClick(view: View) {
        if (!ClickUtil.isClickable()) return
        super.onCutoutClick(view)
        // resume float bitmap
        val frontLayer = findFrontLayer()!!
        melleZaComponent.setCurrentLayerId(frontLayer.layerId!!)
        openCutoutPage()
    }

    override fun onDestroy() {
        // The scope is cancelled so pending loads and copies stop at their next suspension point.
        // The component is cleared only if initViews assigned it.
        super.onDestroy()
        // cancel coroutine scope
        scope.cancel()
        // dismiss loading
        dismissLoading()
        // destroy
        if (this::melleZaComponent.isInitialized) {
            melleZaComponent.clearSource()
        }
        ComponentFactory.instance.segmentComponent?.clearRes()
        ComponentFactory.instance.strokeComponent?.setStrokeCallback(null)
        processor?.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        runPendingAction()
    }

    /**
     * Drawing objects reused by drawLayerBitmap. drawFilter turns on anti-aliasing and bitmap
     * filtering for the export canvas.
     */
    private val paint = Paint()
    private val srcRect = Rect()
    private val dstRect = RectF()
    private val drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Scales the whole bitmap onto a rectangle at the top-left that is the given width wide and
     * one pixel taller than the given height.
     */
    private fun drawLayerBitmap(bitmap: Bitmap, width: Int, height: Int, canvas: Canvas) {
        srcRect.setEmpty()
        dstRect.setEmpty()
        srcRect.set(0, 0, bitmap.width, bitmap.height)
        dstRect.set(0f, 0f, width.toFloat(), height + 1.0f)
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
    }

    /**
     * Exports the background and all layers as an image to [targetPath] on a new thread.
     * [callback] receives the save result on the UI thread.
     */
    private fun exportAsImage(targetPath: String, callback: ((Boolean) -> Unit)?) {
        // Cell views are collected from the component view's direct children on the calling
        // thread, before the worker thread starts.
        val cellViews = mutableListOf<IStaticCellView>()
        val component = ComponentFactory.instance.melleZaComponent!!
        val rootView = component.getMelleZaView()
        rootView?.let {
            val container = it as ViewGroup
            for (i in 0 until container.childCount) {
                if (container.getChildAt(i) is IStaticCellView) {
                    cellViews.add(container.getChildAt(i) as IStaticCellView)
                }
            }
        }
        // Output size rules: a square at the smaller screen side when the aspect ratio is 1, and
        // 720x1280 for screens narrower than 720. Otherwise the screen size is trimmed on one
        // side. For a 1080x2400 screen the ratio 2.22 exceeds 1.7786666, so the height becomes
        // (1080*1.7786666).toInt() = 1920, giving 1080x1920.
        var imageWidth = ScreenSizeUtil.getScreenWidth()
        var imageHeight = ScreenSizeUtil.getScreenHeight()
        if (ComponentBaseConfig.aspectRatio == 1f) {
            val imageSize = imageWidth.coerceAtMost(imageHeight)
            imageWidth = imageSize
            imageHeight = imageSize
        } else {
            if (imageWidth < 720) {
                imageWidth = 720
                imageHeight = 1280
            } else {
                val ratio = imageHeight * 1.0f / imageWidth
                if (ratio > 1.7786666f) {
                    imageHeight = (imageWidth * 1.7786666f).toInt()
                } else {
                    // Height is kept and width is cut, for example 1200x1920 (ratio 1.6) gives
                    // width (1920*0.5622189).toInt() = 1079.
                    imageWidth = (imageHeight * 0.5622189f).toInt()
                }
            }
        }

        thread {
            // Parent directories are created only when the target file does not exist yet.
            File(targetPath).apply {
                if (!exists()) {
                    parentFile?.mkdirs()
                }
            }
            val canvasBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(canvasBitmap)
            // draw bg
            val bgColor = component.getBgColor()
            // The component's background colour fills the canvas before any layer, so transparent
            // areas of the layers show it.
            canvas.drawColor(bgColor)
            canvas.drawFilter = drawFilter
            // Cells are drawn in child order, so later children cover earlier ones. Each layer
            // bitmap is requested at the export width and recycled right after drawing.
            for (cellView in cellViews) {
                val bitmap = cellView.getImageLayerBitmap(imageWidth)
                bitmap?.let { b ->
                    drawLayerBitmap(b, imageWidth, imageHeight, canvas)
                    // 释放内存
                    b.recycle()
                }
            }
            val result = ImageUtil.saveBitmap(canvasBitmap, targetPath)
            canvasBitmap.recycle()
            // The callback always runs on the UI thread with the save result, after the canvas
            // bitmap is recycled.
            runOnUiThread {
                callback?.invoke(result)
            }
        }
    }

    /**
     * Shows loading and exports to a timestamped save path. On success, it inserts the file with
     * the same timestamp on IO and passes the result to onImageSaved; a failed export passes null.
     * dismissLoading runs in the export callback right after the insert is launched, so it does
     * not wait for insertImage.
     */
    override fun proceedAfterAd() {
        super.proceedAfterAd()
        // 表示正在保存
        Log.d("EditComponentBase", "jdoe::Save clicked!!")
        showLoading()
        val timestamp = System.currentTimeMillis()
        val pathToSave = SavePathUtil.getSavePath(timestamp)
        exportAsImage(pathToSave) { result ->
            if (result) {
                scope.launch {
                    val saveResult = async(Dispatchers.IO) {
                        return@async insertImage(pathToSave, timestamp)
                    }
                    onImageSaved(saveResult.await())
                }
            } else {
                onImageSaved(null)
            }
            dismissLoading()
        }
    }

    protected fun setAllCellsReady(ready: Boolean) {
    }

    /**
     * Suspends until manual segmentation of the cell's front bitmap reports back. A mutable
     * ARGB_8888 copy of the front bitmap is segmented. When both foreground and mask return,
     * copies of them and the segmented bitmap are stored for the layer, and the cell is marked
     * segmented before resuming. A null result resumes without saving anything. Throws if the
     * segment component or the front bitmap is null.
     */
    protected suspend fun segmentImgManual(cellView: IStaticCellView) {
        suspendCancellableCoroutine<Unit> { cont ->
            val component = ComponentFactory.instance.segmentComponent!!
            val resultBitmap = cellView.frontBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
            val maskColor = Color.parseColor("#80FCDF00")
            val paintColor = "#FCDF00"
            val config = SegmentConfig(
                    context = this,
                    maskColor = maskColor,
                    paintColor = maskColor,
                    cursorColor = Color.parseColor(paintColor),
                    cursorRadius = 15.625f * 2,
                    requestUrl = "http://segment.example"
            )
            component.setSegmentConfig(config)
            // The cursor colour and the colour passed to segmentManual both come from paintColor.
            component.segmentManual(this, resultBitmap, Color.parseColor(paintColor)) { fore, mask ->
                if (fore != null && mask != null) {
                    melleZaComponent.saveSegmentResult(cellView.layerId, mask.copy(Bitmap.Config.ARGB_8888, true), mask.copy(Bitmap.Config.ARGB_8888, true), fore.copy(Bitmap.Config.ARGB_8888, true), resultBitmap, KSizeLevel.NONE) {
                        cellView.setSegmented(true)
                        cont.resume(Unit)
                    }
                } else {
                    cont.resume(Unit)
                }
            }
        }
    }

    override fun hasUnsavedChanges(): Boolean {
        // Always reports unsaved changes.
        return true
    }

    /**
     * Records the default sources of a float cell so recoverDefaultFloat can restore them. A
     * sticker layer sets the root, the preview and the sticker path. A text layer sets the root
     * and the text path, and sets the preview only when it is the cell's sole layer. For layers
     * [text, sticker] the text path comes from the first and the preview from the second. Layers
     * that are neither contribute nothing.
     */
    private fun addFloatItem(dir: String, cell: IStaticCellView) {
        // add material
        val layerViews = cell.translationTypeLayerViews
        val item = FloatItemInfo(cell.layerId, "", "", "", "")
        // add layers.
        for (layer in layerViews) {
            val isSticker = melleZaComponent.isStickerLayer(layer.layerId)
            if (isSticker) {
                item.rootDir = dir
                item.previewPath = dir + File.separator + layer.staticElement!!.getLayerPath()
                item.stickerLayerPath = layer.staticElement!!.getLayerPath() ?: ""
                continue
            }
            val isText = melleZaComponent.isTextLayer(layer.layerId)
            if (isText) {
                item.rootDir = dir
                if (layerViews.size == 1) {
                    item.previewPath = dir + File.separator + layer.staticElement!!.getLayerPath()
                }
                item.textLayerPath = layer.staticElement!!.getLayerPath() ?: ""
            }
        }
        floatItems.add(item)
    }

    /**
     * Turns each editable layer reported by the component into a CutoutLayer in editLayers. Float
     * media cells and each editable layer are disabled in the component, the cell view and type
     * are attached, and float cells also record their path and default float item. It finishes by
     * showing the touch overlay.
     */
    private fun bindEditableLayers() {
        // load material
        val component = melleZaComponent
        val editableElements = component.getAllEditableLayerData()
        LogUtil.d("EditComponentBase", "jdoe::bindEditableLayer. size=${editableElements.size}")
        for (element in editableElements) {
            // handle float element
            val rootView = melleZaComponent.getMelleZaView() as StaticModelRootView
            val floatViews = rootView.getFloatMediaCells()
            floatViews?.forEach { cell ->
                (cell as View).isEnabled = false
            }
            component.enableLayerViaId(element.id, false)
            // create layer
            val layer = CutoutLayer()
            layer.layerId = element.id
            val cellView = component.getCellViewViaLayerId(element.id)
            // A layer whose cell view is not found is still added, with no view or type, so the
            // find methods skip it.
            if (cellView != null) {
                layer.view = cellView as View
                layer.viewType = cellView.viewType
                LogUtil.d("EditComponentBase", "jdoe::bind layer. type=${cellView.viewType}")
                if (cellView.viewType == CellTypeEnum.FLOAT.viewType) {
                    val path = cellView.staticElement!!.getLayerPath()
                    LogUtil.d("EditComponentBase", "jdoe::bind layer. float path=${path}")
                    layer.layerPath = path
                    // Float defaults are recorded only for a template item. With the asset
                    // template, floatItems stays empty and recoverDefaultFloat does nothing.
                    templateItem?.let {
                        addFloatItem("${PhotoPathHelper.getTemplateRootPath(this)}${File.separator}${it.fileName}", cellView)
                    }
                }
            }
            editLayers.add(layer)
        }
        val touchView = findViewById<EditComponentTouchView>(R.id.edit_touch)
        touchView.visibility = View.VISIBLE
    }

    /**
     * For each FLOAT layer, it shows the cell's translation views and makes that layer current. It
     * then gives the touch overlay the float cell first, followed by its translation children
     * other than one with the same layer id.
     */
    protected fun enableFloatTouch() {
        for (layer in editLayers) {
            if (layer.viewType == CellTypeEnum.FLOAT.viewType) {
                val cellView = layer.view as IStaticCellView
                cellView.translationTypeLayerViews.forEach {
                    (it as View).visibility = View.VISIBLE
                }
                val cell = melleZaComponent.getCellViewViaLayerId(layer.layerId!!)
                LogUtil.d("EditComponentBase", "jdoe::enable float touch. cell view=${cell?.hashCode() ?: 0}")
                melleZaComponent.setCurrentLayerId(layer.layerId!!)
                cell?.apply {
                    val targets = this.translationTypeLayerViews
                    val components = arrayListOf<IStaticCellView>()
                    components.add(layer.view as IStaticCellView)
                    for (child in targets) {
                        if (layer.layerId != child.layerId) {
                            components.add(child)
                        }
                    }
                    LogUtil.d("EditComponentBase", "jdoe::enable float touch. cell view=${this.hashCode()}, size=${targets.size}")
                    findViewById<EditComponentTouchView>(R.id.edit_touch).setComponents(components)
                }
            }
        }
    }

    /**
     * For each FRONT layer, it shows and enables touch on the BG-type image views, makes the layer
     * current and enables touch on its cell. The touch overlay gets the cell's translation views
     * except FLOAT ones, so float items cannot be moved while the front is edited.
     */
    protected fun enableFrontTouch() {
        for (layer in editLayers) {
            if (layer.viewType == CellTypeEnum.FRONT.viewType) {
                val bgCellWrapper = layer.view as IStaticCellView
                bgCellWrapper.imgTypeLayerViews.forEach { cell ->
                    if (cell.viewType == CellTypeEnum.BG.viewType) {
                        (cell as View).visibility = View.VISIBLE
                        cell.enableTouch()
                    }
                }
                val cellView = melleZaComponent.getCellViewViaLayerId(layer.layerId!!)
                LogUtil.d("EditComponentBase", "jdoe::enable front touch. cell view=${cellView}")
                melleZaComponent.setCurrentLayerId(layer.layerId!!)
                cellView?.enableTouch()
                cellView?.apply {
                    val targets = this.translationTypeLayerViews
                    val components = arrayListOf<IStaticCellView>()
                    for (child in targets) {
                        if (child.viewType != CellTypeEnum.FLOAT.viewType) {
                            components.add(child)
                        }
                    }
                    LogUtil.d("EditComponentBase", "jdoe::enable front touch. cell view=${this.hashCode()}, size=${targets.size}")
                    findViewById<EditComponentTouchView>(R.id.edit_touch).setComponents(components)
                }
            }
        }
    }

    /**
     * Restores the float layer to the sources saved by addFloatItem, using the last saved item
     * whose layer id matches. It does nothing without a float layer or a matching item. The root
     * directory gets a trailing separator before the text and sticker paths are resolved against
     * it.
     */
    protected fun recoverDefaultFloat() {
        val floatLayer = findFloatLayer() ?: return
        // 重置bitmap
        var defaultFloatItem: FloatItemInfo? = null
        for (item in floatItems) {
            if (floatLayer.layerId.equals(item.layerId)) {
                defaultFloatItem = item
            }
        }
        defaultFloatItem?.apply {
            val floatSource = FloatingItem.createLocalSource(rootDir + File.separator, textLayerPath, stickerLayerPath)
            ComponentFactory.instance.melleZaComponent?.replaceFloatSource(floatSource, floatLayer.layerId!!, false)
            LogUtil.d("EditComponentBase", "jdoe::recovery default float! layer=${floatLayer.layerId}")
        }
    }

}
