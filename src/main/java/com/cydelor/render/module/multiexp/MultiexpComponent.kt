/*
 * Runs a multiple-exposure edit on Android. It places a RenderView and a TouchLayerView inside the
 * config's host layout and keeps a main and a common filter effect in the render engine. It writes
 * the filter path, strength, mask, affine matrix and face-protection rectangle into the main
 * effect's params. setEffectConfig(EffectConfig) must run first, because it builds the views, face
 * tracker and effects that the setSourceData and touch paths dereference. Face detection fills
 * faceParam and faceResult, and updateFaceRect turns the largest face into a normalized faceRect
 * that later edits send. Results are read on the render thread and handed back through a MainScope
 * coroutine, and one handleMultiExpWithoutUI overload renders off-screen with its own ImageRender
 * instead.
 */
package com.cydelor.render.module.multiexp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import com.lanrovo.facedetect.FaceDetectEngine
import com.cydelor.common.utils.Logger2
import com.cydelor.mediabridgelib.bean.Filter
import com.cydelor.render.param.ParamFace
import com.cydelor.render.param.ParamHair
import com.cydelor.rttracker.FaceTracker
import com.cydelor.rttracker.RTResultFace
import com.cydelor.rttracker.RtResultHair
import com.cydelor.rttracker.SourceImage
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.component.multiexp.IMultiExpCallback
import com.calnonex.component.base.component.multiexp.IMultiExpComponent
import effect.FilterParam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import com.calnonex.component.melleza.BitmapLoader
import render.ImageRender
import render.RenderView
import com.cydelor.editor.util.ImageUtil
import widget.TouchLayerView

class MultiexpComponent : IMultiExpComponent {

    /**
     * Set by either setEffectConfig overload. Its onePixelView hosts both views and supplies the
     * Context for rendering and face detection, and its needDecrypt flag is copied onto the filter
     * params.
     */
    private var config: EffectConfig? = null

    /**
     * Kept only when the object passed to setEffectCallback is an IMultiExpCallback. clearRes
     * nulls it, so cancelEdit reads it beforehand.
     */
    private var callback: IMultiExpCallback? = null

    /**
     * Created in setupOnePixelView and inserted at index 0 of the host, beneath the touch layer.
     * Most methods reach it through ?. and do nothing while it is null, but the detection and
     * upload helpers use !!.
     */
    private var renderView: RenderView? = null

    /**
     * Engine ids returned by initEffects. The main effect carries the edited filter with its
     * matrix, mask and face params, and the common one carries the optional second filter.
     */
    private var mainEffectId: Int = 0
    private var commonEffectId: Int = 0

    /**
     * Fetched once from the engine in initEffects. Later calls mutate this object in place and
     * then call updateEffect(mainEffectId) so the engine picks up the change.
     */
    private var mainFilter: FilterParam? = null

    private var commonFilter: FilterParam? = null

    // 记录编辑的bitmap列表
    private val bitmaps = mutableListOf<Bitmap>()

    /**
     * Rebuilt by initFaceDetector, which releases any previous tracker. Both detection helpers
     * dereference it with !!.
     */
    private var faceTracker: FaceTracker? = null

    /**
     * Overwritten from faceResult after each detection pass. detectFaceInView sends it to the
     * engine on the render thread, and findLargestFaceIndex reads its rects.
     */
    private var faceParam: ParamFace = ParamFace()

    /**
     * Created and then disabled right after the RenderView is built in setupOnePixelView.
     */
    private var bufferEffectId: Int = 0

    /**
     * Normalized [left, top, width, height] of the largest face, each value divided by the image
     * size. It is null when the last detection found no face.
     */
    private var faceRect: FloatArray? = null

    private var touchLayer: TouchLayerView? = null

    /**
     * MainScope dispatches on the main thread, so every finishBlock here receives its bitmap
     * there.
     */
    private var scope: CoroutineScope = MainScope()

    /**
     * Filled only when trackHair returns a result; otherwise it keeps earlier values.
     */
    private var hairParam: ParamHair = ParamHair()

    /**
     * Last trackFace result. updateFaceRect dereferences it with !!, so a detection pass must run
     * first.
     */
    private var faceResult: RTResultFace? = null

    // 当前的图像的仿射变换矩阵
    private var matrix = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

    /**
     * Starts false, so the first click on the touch layer turns on both touch handling and the
     * border; the next click turns both off.
     */
    private var borderVisible = false

    private val cacheMatrix = Matrix()

    private val tempMatrix = Matrix()

    /**
     * Null until setupOnePixelView has built the RenderView.
     */
    override fun getImageArea(): RectF? {
        return renderView?.renderArea
    }

    /**
     * Builds everything in order: RenderView, buffer effect, face tracker, source bitmap with
     * landmark detection, the two filter effects, and finally the touch layer with its listeners.
     */
    private fun setupOnePixelView() {
        val config = config ?: return
        if (config.onePixelView != null) {
            // Both references are dropped before rebuilding, so the touchLayer == null check below
            // always passes and each setup creates a fresh layer.
            renderView = null
            touchLayer = null
            renderView = RenderView(config.onePixelView?.context!!)

            var layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            config.onePixelView?.addView(renderView, 0, layoutParams)

            bufferEffectId = renderView!!.engine.createEffect(8192, -1)
            renderView!!.engine.setEffectEnabled(bufferEffectId, false)
            renderView!!.requestRefresh()
            // The tracker must exist before doLandmarkDetector dereferences it, and setSrcBitmap
            // runs first because detection reads the RenderView's sourceNV21 data.
            initFaceDetector(config.onePixelView?.context!!)
            config.sourceBitmap?.let {
                renderView!!.setSrcBitmap(it)
                doLandmarkDetector(it)
            }
            // 初始化滤镜效果
            initEffects()

            if (touchLayer == null) {
                touchLayer = TouchLayerView(config.onePixelView!!.context)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                touchLayer?.setOnClickListener {
                    borderVisible = !borderVisible
                    touchLayer?.let { layer ->
                        layer.touchHandler!!.setTouchEnabled(borderVisible, borderVisible)
                        layer.borderView?.visibility = if (borderVisible) View.VISIBLE else View.INVISIBLE
                    }
                }
                // Added last, so it sits above the RenderView. It starts GONE and becomes visible
                // on the first setSourceData or processNextEffect call.
                config.onePixelView?.addView(touchLayer, layoutParams)
                touchLayer!!.visibility = View.GONE
                touchLayer!!.touchHandler!!.setTouchEnabled(true, true)
                touchLayer!!.touchHandler!!.setGestureEnabled(true, true, true)
                touchLayer!!.touchHandler!!.setBoundsCheck(false)
                // Returning false leaves the event unconsumed, so the view's own touch and click
                // handling still runs; the callback only learns the action code.
                touchLayer!!.setOnTouchListener(View.OnTouchListener { _, event ->
                    callback?.onTouch(event.action)
                    false
                })
                // 根据触摸矩阵更新边框和滤镜的仿射变换矩阵
                touchLayer!!.touchHandler!!.setOnMatrixChangeListener { matrix: Matrix ->

                    var offsetX = 0f
                    var offsetY = 0f
                    // No render area yet means the gesture is ignored.
                    val imageArea = getImageArea() ?: return@setOnMatrixChangeListener

                    // The reference rect is square, so imageHWScale is always 1 and the branch
                    // only tests whether the render area is narrower than it is tall.
                    val imageRect = RectF(0f, 0f, 720f, 720f)
                    val imageWidth: Float = imageArea.width()
                    val imageHeight: Float = imageArea.height()
                    var isHorizontalFlip = false

                    val imageWHScale = imageWidth / imageHeight
                    val imageHWScale = imageRect.width() / imageRect.height()
                    // Example: a 600x800 render area gives 0.75 < 1. With a 600x800 border view,
                    // offsetX = (800*1 - 600)/2 = 100 and the border spans -100..700 horizontally.
                    // An 800x600 case instead gives offsetY = 100 and a vertical span of
                    // -100..700.
                    if (imageWHScale < imageHWScale) {
                        // 按高度适配，水平方向偏移
                        offsetX =
                            ((touchLayer!!.borderView!!.height * imageHWScale) - touchLayer!!.borderView?.width!!) / 2
                        touchLayer!!.borderView!!.setBorderRect(
                            RectF(
                                -offsetX,
                                0f,
                                touchLayer!!.borderView!!.width + offsetX,
                                touchLayer!!.borderView!!.height.toFloat()
                            )
                        )
                        isHorizontalFlip = true
                    } else {
                        // 按宽度适配，垂直方向偏移
                        offsetY =
                            ((touchLayer!!.borderView!!.width / imageHWScale) - touchLayer!!.borderView?.height!!) / 2
                        touchLayer!!.borderView!!.setBorderRect(
                            RectF(
                                0f,
                                -offsetY,
                                touchLayer!!.borderView!!.width.toFloat(),
                                touchLayer!!.borderView!!.height + offsetY
                            )
                        )
                    }
                    // Pre- and post-translating by the offset makes the gesture matrix act about
                    // the square border's origin instead of the view's. The inverse of that
                    // result, not the gesture matrix, is what the filter receives.
                    val translated = Matrix(matrix)
                    translated.preTranslate(-offsetX, -offsetY)
                    translated.postTranslate(offsetX, offsetY)
                    val inverse = Matrix()
                    translated.invert(inverse)
                    // getValues writes into the array returned by getMatrixArray, which is the
                    // matrix field itself, in the nine-value row-major order of Matrix. An array
                    // passed to setMatrix or obtained from getMatrix is therefore overwritten in
                    // place.
                    inverse.getValues(getMatrixArray())
                    // Only the translation entries [2] and [5] are rescaled, from pixels to
                    // fractions of the touch view's height or width. Because imageHWScale is 1,
                    // the last division or multiplication leaves the value unchanged. Example: 150
                    // px on an 800 px tall view becomes 0.1875.
                    if (isHorizontalFlip) {
                        getMatrixArray()[2] = getMatrixArray()[2] / touchLayer!!.touchView!!.height
                        getMatrixArray()[5] = getMatrixArray()[5] / touchLayer!!.touchView!!.height
                        getMatrixArray()[2] = getMatrixArray()[2] / imageHWScale
                    } else {
                        getMatrixArray()[2] = getMatrixArray()[2] / touchLayer!!.touchView!!.width
                        getMatrixArray()[5] = getMatrixArray()[5] / touchLayer!!.touchView!!.width
                        getMatrixArray()[5] = getMatrixArray()[5] * imageHWScale
                    }
                    // The border view gets the raw gesture matrix, while the filter gets the
                    // inverted, normalized one.
                    touchLayer!!.borderView!!.setMatrix(matrix)
                    // This replaces the whole params map with only the matrix, so mask or faceRect
                    // keys set earlier are not part of this update.
                    mainFilter?.params = hashMapOf("mat" to getMatrixArray())
                    renderView?.engine?.updateEffect(mainEffectId)
                    renderView?.let {
                        it.requestRefresh()
                        callback?.finishHandleEffect()
                    }
                }
            }
        }
        // Signalled even when the config has no onePixelView and nothing was built.
        callback?.conditionReady()
    }

    /**
     * Needs a RenderView. The FilterParam objects are cached so that later edits can mutate them
     * and then call updateEffect.
     */
    private fun initEffects() {
        val renderView = renderView ?: return
        mainEffectId = renderView.engine.createEffect(4096, 0)
        commonEffectId = renderView.engine.createEffect(4096, 9)
        mainFilter = renderView.engine.getEffectParam(mainEffectId) as FilterParam?
        commonFilter = renderView.engine.getEffectParam(commonEffectId) as FilterParam?
        config?.let {
            mainFilter?.needDecrypt = it.needDecrypt
            commonFilter?.needDecrypt = it.needDecrypt
        }

        renderView.engine.refresh()
    }

    override fun onPause() {
        renderView?.pauseRender()
    }

    override fun onResume() {
        renderView?.resumeRender()
    }

    override fun onDestory() {
        renderView?.destroyRender()
    }

    /**
     * Drops references and restores the identity matrix but does not stop rendering. cancelEdit
     * pauses and destroys the render before calling this.
     */
    override fun clearRes() {
        commonFilter = null
        mainFilter = null
        callback = null
        faceTracker?.release()
        faceTracker = null
        faceRect = null
        matrix = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        renderView = null
        config?.let {
            // 释放内存
            it.onePixelView?.removeAllViews()
            it.onePixelView = null
            // The source bitmap is recycled, so callers must not draw or reuse it afterwards.
            BitmapLoader.recycle(it.sourceBitmap)
            it.sourceBitmap = null
        }
        touchLayer = null
    }

    override fun saveEditResult() {
    }

    override fun cancelEdit() {
        // Copied first because clearRes sets the field to null before cancelListener is called.
        val callback = callback
        onPause()
        onDestory()
        clearRes()
        callback?.cancelListener()
    }

    /**
     * Needs faceTracker and a RenderView that already holds a source bitmap. It refreshes faceRect
     * from this pass and sets it to null when no face is found.
     */
    override fun doLandmarkDetector(bitmap: Bitmap) {
        detectFaceInView(bitmap)
        updateFaceRect()
    }

    // 延迟在渲染线程读取结果bitmap，并在主线程回调
    override fun getResult(finishBlock: (Bitmap) -> Unit) {
        // The read starts only after 500 ms. If renderView has been cleared by then, finishBlock
        // is never called.
        renderView?.postDelayed({
            val view = renderView ?: return@postDelayed
            view.runOnRenderThread {
                val resultBitmap = view.engine.getResultBitmap()
                scope.launch {
                    finishBlock.invoke(resultBitmap)
                }
            }
        }, 500)
    }

    /**
     * Renders off-screen through a new ImageRender with its own effect ids, leaving the on-screen
     * RenderView and mainFilter untouched. It shares only faceTracker, faceParam, faceResult and
     * faceRect, which prepareSourceBitmap overwrites.
     */
    override fun handleMultiExpWithoutUI(
        filter: Filter,
        sourceBitmap: Bitmap,
        strength: Float,
        matrixParam: Pair<String, Any>?,
        maskParam: Pair<String, Any>?,
        finishBlock: (Bitmap) -> Unit
    ) {

        val bitmap = sourceBitmap
        prepareSourceBitmap(bitmap)

        // 准备输出纹理
        val imageRender = ImageRender(config?.onePixelView?.context!!)
        // These locals shadow the fields of the same name and belong to the temporary engine only.
        val mainEffectId = imageRender.renderEngine.createEffect(4096, 0)
        val commonEffectId = imageRender.renderEngine.createEffect(4096, 9)
        // Matrix and mask keys go in first and faceRect last, so a pair keyed faceRect would be
        // replaced.
        val options = HashMap<String, Any?>().apply {
            if (matrixParam != null) {
                put(matrixParam.first, matrixParam.second)
            }
            if (maskParam != null) {
                put(maskParam.first, maskParam.second)
            }
            // faceRect is whatever updateFaceRect last left. An all-zero rect is sent when no
            // face was found, none was ever set, or after clearRes.
            if (faceRect != null) {
                Logger2.log("handleMultiExpWithoutUI", "检测到人脸数据")
                put("faceRect", faceRect)
            } else {
                put("faceRect", floatArrayOf(0f, 0f, 0f, 0f))
            }
        }
        val filterParam = imageRender.renderEngine.getEffectParam(mainEffectId) as FilterParam?
        if (filterParam != null) {
            filterParam.isResUpdate = true
            filterParam.path = filter.path
            filterParam.strength = strength
            filterParam.params = options
            filterParam.needDecrypt = config!!.needDecrypt
        }

        val commonParam = imageRender.renderEngine.getEffectParam(commonEffectId) as FilterParam?
        if (commonParam != null) {
            commonParam.needDecrypt = config!!.needDecrypt
        }

        // The param is handed back explicitly, unlike the on-screen paths, which mutate the
        // engine's own object and call updateEffect.
        imageRender.renderEngine.setEffectParam(mainEffectId, filterParam)

        imageRender.render(bitmap) { finishRenderWithoutUI(imageRender, finishBlock, it) }
    }

    /**
     * Replaces the face tracker, runs detection on the bitmap itself without the RenderView, and
     * refreshes faceRect. It needs config.onePixelView for a Context.
     */
    fun prepareSourceBitmap(sourceBitmap: Bitmap) {
        // 人脸检测初始化
        initFaceDetector(config?.onePixelView!!.context)

        detectFaceInBitmap(sourceBitmap)

        // 更新人脸参数
        updateFaceRect()
    }

    /**
     * finishBlock is only queued on the main scope, and release runs right away instead of waiting
     * for the block to finish.
     */
    private fun finishRenderWithoutUI(
        imageRender: ImageRender,
        finishBlock: (Bitmap) -> Unit,
        resultBitmap: Bitmap
    ) {
        scope.launch {
            finishBlock.invoke(resultBitmap)
        }
        imageRender.release()
    }

    /**
     * Stores the caller's array itself, so later gesture updates write into it.
     */
    override fun setMatrix(mat: FloatArray) {
        matrix = mat
    }

    override fun resetTouchView() {
        touchLayer?.reset()
    }

    /**
     * When the bitmap, filter and strength lists differ in length, the method returns silently
     * before startHandleEffect. The bitmaps field is emptied in either case.
     */
    override fun setSourceData(
        bitmapList: List<Bitmap>,
        filterList: List<Filter?>,
        strengthList: List<Float>,
        maskList: List<Pair<String, Any>?>,
        useFaceProtect: Boolean
    ) {
        bitmaps.clear()
        if (bitmapList.size != filterList.size
            || bitmapList.size != strengthList.size || filterList.size != strengthList.size
        ) {
            return
        }

        callback?.startHandleEffect()

        // The copies are handed to processNextEffect, which removes their first elements. Only
        // one item is handled per call.
        processNextEffect(
            bitmapList.toMutableList(),
            filterList.toMutableList(),
            strengthList.toMutableList(),
            maskList.toMutableList(),
            useFaceProtect
        )
    }

    /**
     * Needs the touch layer from setupOnePixelView and makes it visible. An empty list reports
     * finishHandleEffect at once.
     */
    private fun processNextEffect(
        bitmaps: MutableList<Bitmap>,
        bitmapPaths: MutableList<Filter?>,
        strengthList: MutableList<Float>,
        maskList: MutableList<Pair<String, Any>?>,
        useFaceProtect: Boolean
    ) {
        if (touchLayer!!.visibility == View.GONE) {
            touchLayer!!.visibility = View.VISIBLE
        }
        if (bitmaps.isEmpty()) {
            callback?.finishHandleEffect()
            return
        }

        val bitmap = bitmaps.removeAt(0)
        val path = bitmapPaths.removeAt(0)
        val strength = strengthList.removeAt(0)
        val mask = maskList.removeAt(0)

        // isResUpdate is true only when the filter path changes, and a null filter maps to an
        // empty path. Example: the same filter twice in a row leaves it false, so only strength
        // and matrix change.
        mainFilter?.let {
            it.isResUpdate = it.path != path?.path
            it.path = path?.path ?: ""
            it.strength = strength
            it.params = hashMapOf("mat" to getMatrixArray())
        }

        Logger2.logValue("isResUpdate", mainFilter?.isResUpdate)
        renderView?.setSrcBitmap(bitmap)
        renderView?.engine?.updateEffect(mainEffectId)
        // Each assignment replaces the entire params map, so mat, then the mask pair, then
        // faceRect each reach the engine in their own updateEffect call. isResUpdate is cleared so
        // these follow-up updates are not marked as a new resource.
        if (mask != null) {
            mainFilter?.let {
                it.params = hashMapOf(mask)
                it.isResUpdate = false
            }
            // 刷新编辑区域
            renderView?.engine?.updateEffect(mainEffectId)
        }

        val faceRect = this.faceRect
        // The detected rect is sent only when a face exists and useFaceProtect is set; otherwise
        // an all-zero rect goes out.
        if (faceRect != null && useFaceProtect) {
            mainFilter?.let {
                it.params = hashMapOf("faceRect" to faceRect)
                it.isResUpdate = false
            }
        } else {
            mainFilter?.let {
                it.params = hashMapOf("faceRect" to floatArrayOf(0f, 0f, 0f, 0f))
                it.isResUpdate = false
            }
        }
        // 刷新编辑区域
        renderView?.engine?.updateEffect(mainEffectId)
        // finishHandleEffect fires only while a RenderView exists.
        renderView?.let {
            it.requestRefresh()
            callback?.finishHandleEffect()
        }
    }

    override fun setEffectCallback(callback: BaseCallback?) {
        // Any other callback type leaves the field null, so no events are delivered.
        this.callback = callback as? IMultiExpCallback
    }

    /**
     * Builds a MultiExpConfig and detaches the old host's views. Unlike the other overload, it
     * does not call setupOnePixelView, so no views, effects or tracker are created.
     */
    override fun setEffectConfig(onePixelLayout: ViewGroup, isReverse: Boolean, bitmap: Bitmap?) {
        val newConfig = MultiExpConfig(onePixelLayout, isReverse, bitmap)
        this.config?.onePixelView?.removeAllViews()
        this.config?.onePixelView = null
        this.config = newConfig
    }

    /**
     * Clears the previous host before switching. A null config makes setupOnePixelView only signal
     * conditionReady.
     */
    override fun setEffectConfig(config: EffectConfig?) {
        this.config?.onePixelView?.removeAllViews()
        this.config?.onePixelView = null
        this.config = config
        // 准备Render
        setupOnePixelView()
    }

    /**
     * Returns the live array, the same one the gesture listener rewrites.
     */
    override fun getMatrix(): FloatArray = matrix

    /**
     * Requires the touch layer to exist, because !! follows the safe call.
     */
    override fun enableTouch(enableMove: Boolean, enableScale: Boolean) {
        touchLayer?.touchHandler!!.setTouchEnabled(enableMove, enableScale)
    }

    override fun setBorderColor(color: Int) {
        touchLayer?.setBorderColor(color);
    }

    // 仿射变换矩阵
    fun getMatrixArray(): FloatArray = matrix


    /**
     * Swaps the displayed source without touching filter params or face data.
     */
    override fun setShowBmp(bitmap: Bitmap) {
        renderView?.setSrcBitmap(bitmap)
        renderView?.engine?.refresh()
    }

    /**
     * Works in two stages: the face SDK's detections seed the tracker, then trackFace runs on the
     * RenderView's sourceNV21 frame. A source bitmap must therefore already be set on the
     * RenderView.
     */
    private fun detectFaceInView(bitmap: Bitmap) {
        // 调用FaceSDK
        val detect = FaceDetectEngine.detect(config?.onePixelView?.context, bitmap)
        faceTracker!!.setFaceDetectResult(detect.faces, detect.faceCount)
        // 处理图像帧数据
        val size = renderView!!.sourceNV21.size
        val data = renderView!!.sourceNV21.data
        val sourceImage = SourceImage()
        sourceImage.data = data
        sourceImage.width = size.x
        sourceImage.height = size.y
        sourceImage.format = 0
        sourceImage.rotation = 0
        // Every result array is copied into faceParam, which the engine receives on the render
        // thread below.
        faceResult = faceTracker!!.trackFace(sourceImage)
        faceParam.faceCount = faceResult!!.getFaceCount()
        faceParam.landmarks = faceResult!!.getLandmarks()
        faceParam.eulerAngles = faceResult!!.getEulerAngles()
        faceParam.transforms = faceResult!!.getTransforms()
        faceParam.visibilities = faceResult!!.getVisibilities()
        faceParam.expressions = faceResult!!.getExpressions()
        faceParam.faceRects = faceResult!!.getFaceRects()
        faceParam.faceIds = faceResult!!.getFaceIds()
        //人脸参数上传
        renderView!!.runOnRenderThread { uploadFaceParam() }
        // Hair tracking reuses the same frame with face detection turned off; hair params are
        // uploaded only when a result comes back.
        sourceImage.detectFace = false
        val resultHair: RtResultHair? = faceTracker!!.trackHair(sourceImage)
        if (resultHair != null) {
            hairParam.width = resultHair.getWidth()
            hairParam.height = resultHair.getHeight()
            hairParam.maskData = resultHair.getMaskData()
            hairParam.maskMatrix = resultHair.getMaskMatrix()
            //头发参数上传
            renderView!!.runOnRenderThread { uploadHairParam() }
        }
        renderView!!.requestRefresh()
    }

    /**
     * Runs on the render thread and reads hairParam at that moment, not when the upload was
     * queued.
     */
    private fun uploadHairParam() {
        val renderView = renderView!!
        renderView.engine.setHairParam(hairParam)
    }

    /**
     * Runs on the render thread and sends the shared faceParam object as it stands when the task
     * executes.
     */
    private fun uploadFaceParam() {
        renderView!!.engine.setFaceParam(faceParam)
    }

    // 检测普通图片
    private fun detectFaceInBitmap(bitmap: Bitmap) {
        // Converts the bitmap to NV21, and realOutSize receives the dimensions. Unlike
        // detectFaceInView, there is no SDK seeding, hair pass or engine upload, so only faceParam
        // and faceResult change.
        val realOutSize = Point()
        val sourceImage = SourceImage()
        sourceImage.data = ImageUtil.bitmapToNV21(bitmap, realOutSize, 1)
        sourceImage.width = realOutSize.x
        sourceImage.height = realOutSize.y
        sourceImage.format = 0
        sourceImage.rotation = 0
        faceResult = faceTracker!!.trackFace(sourceImage)
        faceParam.faceCount = faceResult!!.getFaceCount()
        faceParam.landmarks = faceResult!!.getLandmarks()
        faceParam.eulerAngles = faceResult!!.getEulerAngles()
        faceParam.transforms = faceResult!!.getTransforms()
        faceParam.visibilities = faceResult!!.getVisibilities()
        faceParam.expressions = faceResult!!.getExpressions()
        faceParam.faceRects = faceResult!!.getFaceRects()
        faceParam.faceIds = faceResult!!.getFaceIds()
    }

    // 检测最大张的人脸，计算保护区域，并更新
    private fun updateFaceRect() {
        // A detection pass must run first, or faceResult!! throws. With no face, faceRect is
        // cleared.
        if (faceResult!!.getFaceCount() > 0) {
            // Each face has four floats in getFaceRects, logged as left, bottom, right, top. The
            // callback gets the largest face's four raw values.
            Logger2.log("mParamFace", "faceCount:" + faceResult!!.getFaceCount())
            val faceIndex = findLargestFaceIndex()
            callback?.onGetFaceRect(
                floatArrayOf(
                    faceResult!!.getFaceRects()[faceIndex * 4 + 0],
                    faceResult!!.getFaceRects()[faceIndex * 4 + 1],
                    faceResult!!.getFaceRects()[faceIndex * 4 + 2],
                    faceResult!!.getFaceRects()[faceIndex * 4 + 3]
                )
            )

            // Example: a 1000x800 image with left 200, bottom 500, right 400, top 300 gives
            // faceRect [0.2, 0.375, 0.2, 0.25]. That is left/width, top/height, (right-left)/width
            // and (bottom-top)/height.
            val protectW =
                ((faceResult!!.getFaceRects()[faceIndex * 4 + 2] - faceResult!!.getFaceRects()[faceIndex * 4 + 0]) / faceResult!!.getWidth()).toFloat()
            val protectH =
                ((faceResult!!.getFaceRects()[faceIndex * 4 + 1] - faceResult!!.getFaceRects()[faceIndex * 4 + 3]) / faceResult!!.getHeight()).toFloat()
            faceRect = floatArrayOf(
                (faceResult!!.getFaceRects()[faceIndex * 4 + 0] / faceResult!!.getWidth()).toFloat(),
                (faceResult!!.getFaceRects()[faceIndex * 4 + 3] / faceResult!!.getHeight()).toFloat(),
                protectW,
                protectH
            )

            // These logs have no effect on the result.
            Logger2.log(
                "mParamFace", "protect width:" + faceResult!!.getWidth()
                        + ",protect height:" + faceResult!!.getHeight() + ",protect left:" + faceResult!!.getFaceRects()[faceIndex * 4 + 0]
                        + ",protect bottom:" + faceResult!!.getFaceRects()[faceIndex * 4 + 1]
                        + ",protect right:" + faceResult!!.getFaceRects()[faceIndex * 4 + 2] + ",protect top:" + faceResult!!.getFaceRects()[faceIndex * 4 + 3]
            )
            Logger2.log(
                "mParamFace", "protect x:" + faceResult!!.getFaceRects()[faceIndex * 4 + 0] / faceResult!!.getWidth()
                        + ",protect y:" + faceResult!!.getFaceRects()[faceIndex * 4 + 3] / faceResult!!.getHeight()
                        + ", protect width:" + protectW
                        + ",protect height:" + protectH
            )
        } else {
            // With no face, later edits fall back to the all-zero rect.
            faceRect = null
        }
    }

    /**
     * Scans faceParam rather than faceResult; both come from the same detection, so the indexes
     * agree. Area is (right-left)*(bottom-top), and the strict < keeps the first of equal faces.
     * Example: areas 400, 900, 900 give index 1, and no area above 0 gives 0.
     */
    private fun findLargestFaceIndex(): Int {
        var areaMax = 0f
        var faceIndex = 0
        if (faceParam.faceCount > 0) {
            for (i in 0 until faceParam.faceCount) {
                val faceArea: Float = (faceParam.faceRects[i * 4 + 2] - faceParam.faceRects[i * 4 + 0]) * (faceParam.faceRects[i * 4 + 1] - faceParam.faceRects[i * 4 + 3])
                // faceW and faceH feed only the log lines.
                val faceW: Float = (faceParam.faceRects[i * 4 + 2] - faceParam.faceRects[i * 4 + 0]) / faceParam
                    .getImageSize()[0]
                val faceH: Float = (faceParam.faceRects[i * 4 + 1] - faceParam.faceRects[i * 4 + 3]) / faceParam
                    .getImageSize()[1]
                Logger2.log(
                    "mParamFace", ("image width:" + faceParam.getImageSize()[0] + ",image height:"
                            + faceParam.getImageSize()[1] + ",face " + i + " left:" + faceParam.faceRects[i * 4 + 0]).toString() + ",face " + i + " bottom:" + faceParam.faceRects[i * 4 + 1]
                            + ",face " + i + " right:" + faceParam.faceRects[i * 4 + 2] + ",face " + i + " top:" + faceParam.faceRects[i * 4 + 3]
                )
                Logger2.log(
                    "mParamFace", ("x:" + faceParam.faceRects[i * 4 + 0] / faceParam.getImageSize()[0]
                            + ",y:" + faceParam.faceRects[i * 4 + 3] / faceParam.getImageSize()[1]
                            + ",face " + i + " width:" + faceW).toString() + ",face " + i + " height:" + faceH
                )
                if (areaMax < faceArea) {
                    areaMax = faceArea
                    faceIndex = i
                }
            }
        }
        return faceIndex
    }

    private fun initFaceDetector(context: Context) {
        // Releases any earlier tracker before replacing it, so repeated setup or off-screen calls
        // hold only one.
        faceTracker?.release()
        faceTracker = FaceTracker(context)
        faceTracker!!.setMode(0)
        faceTracker!!.setLevel(2)
        faceTracker!!.setEnabled(true)
    }

    /**
     * Needs the touch layer and makes it visible. The texture is updated immediately only when the
     * filter path changed; mat, mask and faceRect are applied later on the render thread by
     * applyMaskParams.
     */
    override fun setSourceData(
        multiExpFilter: Filter,
        commonFilter: Filter?,
        commonFilterStrength: Float?,
        sourceBitmap: Bitmap,
        strength: Float,
        maskParam: Pair<String, Any?>?,
        useFaceProtect: Boolean
    ) {
        if (touchLayer!!.visibility == View.GONE) {
            touchLayer!!.visibility = View.VISIBLE
        }
        // 编辑图像
        renderView?.setSrcBitmap(sourceBitmap)

        val filterParam = mainFilter
        if (filterParam != null) {
            filterParam.isResUpdate = (filterParam.path != multiExpFilter.path)
            filterParam.path = multiExpFilter.path
            filterParam.strength = strength

            if (filterParam.isResUpdate) {
                // update texture
                renderView?.engine?.updateEffect(mainEffectId)
            }

            // update face rect and mat
            renderView?.requestRefresh()
            renderView?.runOnRenderThread { applyMaskParams(maskParam, useFaceProtect, filterParam) }
        }
        // 处理底纹的效果
        if (commonFilter != null) {
            // The commonFilter parameter shadows the field, so this.commonFilter is the engine's
            // param. A null strength becomes 0.
            this.commonFilter?.let {
                it.strength = commonFilterStrength ?: 0f
                it.isResUpdate = (it.path != commonFilter.path)
                it.path = commonFilter.path
            }
            // The common effect is updated whether or not its path changed, unlike the main effect
            // above.
            renderView?.engine?.updateEffect(commonEffectId)
        }

        renderView?.let {
            it.requestRefresh()
            callback?.finishHandleEffect()
        }
    }

    /**
     * Runs on the render thread and builds one map: mat first, then the mask pair, which would
     * replace mat if it used that key, then faceRect. Unlike processNextEffect, all three reach
     * the engine in a single updateEffect.
     */
    private fun applyMaskParams(pair: Pair<String, Any?>?, useFaceProtect: Boolean, thisApply: FilterParam) {
        renderView?.engine?.prepare()

        // update face rect and mat
        val m = hashMapOf<String, Any?>("mat" to getMatrixArray())
        pair?.let { m[it.first] = it.second }
        val faceRect = this.faceRect
        if (faceRect != null && useFaceProtect) {
            m["faceRect"] = faceRect
        } else {
            m["faceRect"] = floatArrayOf(0f, 0f, 0f, 0f)
        }
        thisApply.params = m
        renderView?.engine?.updateEffect(mainEffectId)
        renderView?.requestRefresh()
    }

    /**
     * Despite the name, this renders through the on-screen RenderView and the shared mainFilter
     * and commonFilter, so it changes what is displayed. The result is queued for reading on the
     * render thread right after the refresh request, without getResult's delay.
     */
    override fun handleMultiExpWithoutUI(
        multiExpFilter: Filter,
        commonFilter: Filter?,
        commonFilterStrength: Float?,
        sourceBitmap: Bitmap,
        strength: Float,
        matrixParam: Pair<String, Any?>?,
        maskParam: Pair<String, Any?>?,
        finishBlock: (Bitmap) -> Unit
    ) {
        sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)

        doLandmarkDetector(sourceBitmap)

        mainFilter?.let {
            it.isResUpdate = (it.path != multiExpFilter.path)
            it.path = multiExpFilter.path
            it.strength = strength
            // Without matrixParam, the params map from the previous edit stays in place.
            if (matrixParam != null) {
                it.params = hashMapOf(matrixParam)
            }
        }

        if (commonFilter != null) {
            this.commonFilter?.let {
                it.strength = commonFilterStrength ?: 0f
                it.isResUpdate = (it.path != commonFilter.path)
                it.path = commonFilter.path
            }
        }

        renderView?.setSrcBitmap(sourceBitmap)

        renderView?.engine?.updateEffect(mainEffectId)

        // 刷新编辑区域
        if (maskParam != null) {
            // The mask map replaces the matrix map, and each map is sent with its own
            // updateEffect.
            mainFilter?.let {
                it.params = hashMapOf(maskParam)
                it.isResUpdate = false
            }

            renderView?.engine?.updateEffect(mainEffectId)
        }

        if (commonFilter != null) {
            renderView?.engine?.updateEffect(commonEffectId)
        }

        // With no RenderView, finishBlock is never called.
        renderView?.let {
            it.requestRefresh()
            renderView!!.runOnRenderThread { deliverResultBitmap(finishBlock) }
        }
    }

    /**
     * Called through runOnRenderThread, where the engine's result bitmap is read; the bitmap then
     * goes to finishBlock on the main scope.
     */
    private fun deliverResultBitmap(finishBlock: (Bitmap) -> Unit) {
        val resultBitmap = renderView!!.engine.getResultBitmap()
        scope.launch {
            finishBlock.invoke(resultBitmap)
        }
    }
}
