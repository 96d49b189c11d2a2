/*
 * Runs the stroke (outline) edit for a layer of a static edit view, keeping each layer's stroke
 * settings in the param manager under its layer id. Work starts on a background IO coroutine: the
 * layer's mask is loaded, a stroke bitmap is made by the stroke component or by bmpEdit, and that
 * bitmap is written as a PNG under workDir. Settings are copied into the param and the caller's
 * callback runs on the main thread. Each background result is compared with the layer's current
 * task uid from melleZaComponent, and a result whose uid no longer matches is dropped and reported
 * to the callback. The path helpers build file names from a prefix, the layer id and a content key
 * of the picture.
 */
package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import bitmaputil.SizedBitmapLoader
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.IStrokeEditParam
import com.calnonex.component.base.component.edit.param.StrokeEditParam
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.base.component.stroke.StrokeResultInfo
import com.calnonex.component.base.component.stroke.StrokeType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 静态编辑 - 描边通用接口
 */
interface StrokeEditInterface : BaseEditInterface {
    /**
     * 获取图层的描边参数，遮罩缺失或已回收时从 maskPath 重新加载
     */
    fun getStrokeEditParam2(layerId: String): IStrokeEditParam? {
        // Without a cell view there is no context to load the mask with, so the result is null.
        val cellView = getCellViewViaLayerId(layerId) ?: return null
        val param = getParamManager().getParam(layerId)
        val context= cellView.context
        var maskBmp = param.maskBmp
        // A recycled bitmap cannot be drawn, so it is treated like a missing one and read again
        // from the saved mask path.
        if (maskBmp == null || maskBmp.isRecycled){
            maskBmp = BitmapLoader.load(context, param.maskPath)
        }
        if (maskBmp == null )return null
        // The param is read again and the loaded mask is stored on it, so the returned param
        // always carries a usable mask.
        val strokeParam = getParamManager().getParam(layerId)
        strokeParam.maskBmp = maskBmp
        return strokeParam
    }

    /**
     * Converts the stored integer code to a StrokeType; any code outside 0..4, e.g. 7, becomes
     * NONE.
     */
    private fun mapToStrokeType(type: Int): StrokeType {
        return when (type) {
            0 -> StrokeType.NONE
            1 -> StrokeType.DEFAULT
            2 -> StrokeType.S01
            3 -> StrokeType.S02
            4 -> StrokeType.S03
            else -> StrokeType.NONE
        }
    }

    /**
     * When isFromMyStory is true and a bitmap is given, the bitmap is first saved on IO and
     * awaited, so strokeBmpPath is set before the main-thread update and finishBlock run.
     */
    fun saveStrokeResultAsync(
        layerId: String,
        strokeResultInfo: StrokeResultInfo,
        bmp: Bitmap?,
        isFromMyStory: Boolean = true,
        finishBlock: (() -> Unit)?
    ) {
        Logger2.i("edit_param", "save Stroke Result")
        CoroutineScope(Dispatchers.IO).launch {
            if (isFromMyStory && bmp != null) {
                val adjust = async {
                    // An invalid bitmap is not written, and strokeBmpPath keeps its earlier value.
                    if (SizedBitmapLoader.isValid(bmp)) {
                        val sp = getParamManager().getParam(layerId)
                        val dir = workDir
                        val path = dir + "thumb_stroke_" + System.currentTimeMillis() + ".png"
                        sp.strokeBmpPath = path
                        saveBitmap(bmp, path)

                    }
                }
                adjust.await()
            }
            withContext(Dispatchers.Main) {
                val param = getParamManager().getParam(layerId)
                param.strokeBmp = bmp
                // A missing type becomes 0, which mapToStrokeType turns into NONE.
                val type = strokeResultInfo.strokeType ?: 0
                param.strokeRes = strokeResultInfo.strokeRes ?: "#FFFFFF"
                param.strokeWith = strokeResultInfo.strokeWidth ?: 10f
                param.strokeScale = strokeResultInfo.strokeScale ?: 1f
                param.strokeOutWith = strokeResultInfo.strokeOutWith ?: 0f
                param.strokeOutLine = strokeResultInfo.strokeOutLine
                param.rootPath = strokeResultInfo.rootPath
                // This overrides the assignment a few lines above, so a null strokeRes is stored
                // as an empty string.
                param.strokeRes = strokeResultInfo.strokeRes?: ""
                param.strokeSelectedIndex = strokeResultInfo.strokeResIndex ?: -1
                // With no bitmap the saved file path is cleared, so the param does not point at an
                // older stroke file.
                if (bmp == null) {
                    param.strokeBmpPath = ""
                }
                param.strokeType = mapToStrokeType(type)
                getParamManager().putParam(layerId, param)
                // Records OUTLINE as the layer's action type after the param is stored.
                getParamManager().setActionType(layerId, ActionType.OUTLINE)
                finishBlock?.invoke()
            }
        }
    }

    /**
     * The param is fetched on the calling thread, while its path is set and the file is written on
     * IO; finishBlock then runs on the main thread after the write.
     */
    fun saveStrokeBmpAsync(layerId: String, strokeBmp: Bitmap, finishBlock: () -> Unit) {
        val sp = getParamManager().getParam(layerId)
        CoroutineScope(Dispatchers.IO).launch {
            var path: String
            val dir = workDir
            Logger2.i("edit_param", "save stroke isFromMyStory?=${isFromMyStory()}")
            // The file name uses the current time in milliseconds, so each save writes a new file.
            path = dir + "thumb_stroke_" + System.currentTimeMillis() + ".png"
            sp.strokeBmpPath = path
            saveBitmap(strokeBmp, path)
            withContext(Dispatchers.Main) {
                finishBlock()
            }
        }
    }

    fun handleLayerDefaultOutline(
        taskUid: String?,
        cellView: IStaticCellView,
        actions: ArrayList<IAction>,
        action: IAction,
        finishBlock: (layerId: String, result: ActionResult, taskUid: String?) -> Unit
    ) {
        (CoroutineScope(Dispatchers.IO)).launch {
            // Throws at once if the stroke component has not been created.
            val strokeComponent = ComponentFactory.instance.strokeComponent!!

            // An empty action path picks the default outline; a path of "abc" gives
            // "/outline/abc.json".
            val defaultOutline = "/outline/outline.json"
            val outlineJson =
                if (action.path.isNullOrEmpty()) defaultOutline else "/outline/${action.path!!}.json"
            val next = action
            var strokeEditParam = getStrokeEditParam2(cellView.layerId)
            if (strokeEditParam == null) {
                Log.d("edit_param", "strokeEditParam is null,finish default stroke edit")
                finishBlock(cellView.layerId, ActionResult(false, next), taskUid)
                return@launch
            }
            // The mask is checked again and reloaded here if it has been recycled since
            // getStrokeEditParam2 returned it.
            var maskBmp = strokeEditParam.maskBmp
            if (maskBmp == null || maskBmp.isRecycled){
                maskBmp = BitmapLoader.load(cellView.context, strokeEditParam.maskPath)
            }
            if (maskBmp == null){
                Log.d("edit_param", "maskBmp is null,finish default stroke edit")
                finishBlock(cellView.layerId, ActionResult(false, next), taskUid)
                return@launch
            }
            strokeComponent.getStrokeWithoutUI(
                maskBmp,
                cellView.context,
                cellView.rootPath,
                outlineJson
            ) { strokeBitmap ->
                val value =
                    ComponentFactory.instance.melleZaComponent!!.getTaskUid(cellView.layerId)
                // A newer task has started on this layer, so this stroke result is reported as
                // failed and not saved.
                if (taskUid != value) {
                    finishBlock(cellView.layerId, ActionResult(false, next), taskUid)
                    return@getStrokeWithoutUI
                }
                // The result is handled on the UI scope, where saveStrokeResultAsync is started.
                uiScope.launch {

                    if (strokeBitmap != null) {
                        val strokeResultInfo =
                            StrokeResultInfo(StrokeType.DEFAULT.value, null, true, null, null)
                        strokeResultInfo.strokeOutLine = outlineJson
                        strokeResultInfo.rootPath = cellView.rootPath

                        // isFromMyStory is left at its default of true, so the bitmap is also
                        // written to a file before finishBlock reports success.
                        saveStrokeResultAsync(
                            cellView.layerId, strokeResultInfo,
                            strokeBitmap
                        ) {
                            finishBlock(cellView.layerId, ActionResult(true, next), taskUid)
                        }
                    } else {
                        Log.d("edit_param", "strokeBitmap is null,finish default stroke edit")
                        finishBlock(cellView.layerId, ActionResult(false, next), taskUid)
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * 应用描边效果的通用方法
     * @param resPath 资源路径
     * @param layId 图层ID
     * @param strokeType 描边类型
     * @param strokeRes 描边资源
     * @param strokeWidth 描边宽度
     * @param strokeScale 缩放
     * @param outWidth 外框宽度
     * @param outlinePath 外框路径
     * @param rootPath 根路径
     * @param maskBmp 遮罩bitmap
     * @param context 上下文
     * @param finishBlock 完成回调，返回taskUid
     */
    fun applyStroke(
        resPath: String?,
        layId: String,
        strokeType: StrokeType,
        strokeRes: String,
        strokeWidth: Float,
        strokeScale: Float?,
        outWidth: Float?,
        outlinePath: String?,
        rootPath: String,
        maskBmp: Bitmap,
        context: Context,
        finishBlock: (taskUid: String?) -> Unit
    ) {
        // The param is taken before the stroke runs and is filled in by the doStroke callback.
        val stParam = getParamManager().getParam(layId)
        var texture: Bitmap? = null
        val color: Int
        // A value starting with "#", such as "#FF0000", is a colour. Color.parseColor throws
        // IllegalArgumentException when the text cannot be parsed.
        if (strokeRes.startsWith("#")) {
            color = Color.parseColor(strokeRes)
        } else {
            // Any other non-empty value is a texture path drawn with white as the colour; an empty
            // value gives white and no texture.
            if (strokeRes.isNotEmpty()) {
                texture = SizedBitmapLoader.load(context, strokeRes, false)
            }
            color = Color.WHITE
        }
        val param = StrokeEditParam(maskBmp, context, resPath, layId).apply {
            this.strokeType = strokeType
            this.strokeColor = color
            this.strokeTexture = texture
            this.strokeWidth = strokeWidth
            this.scale = strokeScale ?: 1f
            this.outWidth = outWidth ?: 0f
            this.outlinePath = outlinePath
            this.rootPath = rootPath
        }

        bmpEdit.doStroke(param) { bmp, taskUid ->
            val value =
                ComponentFactory.instance.melleZaComponent!!.getTaskUid(layId)
            // A stale result is recycled without touching the param, and finishBlock still
            // receives its uid.
            if (taskUid != value) {
                SizedBitmapLoader.recycle(bmp)
                finishBlock(taskUid)
                return@doStroke
            }
            // Settings are stored only for the current task, right before the bitmap is saved.
            stParam.strokeBmp = bmp
            stParam.strokeRes = strokeRes
            stParam.strokeWith = strokeWidth
            stParam.strokeScale = strokeScale ?: 1f
            stParam.strokeOutWith = outWidth ?: 0f
            stParam.strokeOutLine = outlinePath
            stParam.rootPath = rootPath
            stParam.strokeType = strokeType
            getParamManager().putParam(layId, stParam)
            // The file path is set on the param only once saveStrokeBmpAsync runs, and finishBlock
            // waits for that write.
            if (bmp != null) {
                saveStrokeBmpAsync(layId, bmp) {
                    finishBlock(taskUid)
                }
            } else {
                Logger2.w("edit_param", "Stroke result bmp is null!");
                finishBlock(taskUid)
            }
        }
    }

    /** The stroke (or any overlay) drawn over the picture, as a new bitmap of the picture's size. */
    fun mergeStrokeBitmap(srcBitmap: Bitmap, bMap: Bitmap): Bitmap {
        // Copies the source as a mutable ARGB_8888 bitmap, then stretches the overlay to cover it
        // fully with bitmap filtering.
        val out = srcBitmap.copy(Bitmap.Config.ARGB_8888, true)
        android.graphics.Canvas(out).drawBitmap(bMap, null, android.graphics.Rect(0, 0, out.width, out.height), android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /** Takes the stroke off every layer that has one. */
    fun resetStrokeEdit() {
        // Does nothing when there is no root view; it also clears the bitmap each cell shows.
        getRootView()?.getModelCells()?.forEach { cell ->
            val param = getParamManager().getParam(cell.layerId)
            param.strokeBmp = null
            param.strokeBmpPath = ""
            param.strokeType = StrokeType.NONE
            cell.strokeBitmap = null
        }
    }

    /** Saves the picture among the work files and hands back its path ("" on failure). */
    fun convertBitmapToPath(surfaceBitmap: Bitmap): String =
        workDir?.let { saveBitmap(surfaceBitmap, it + "stroke_surface_" + getStrokeBitmapKey(surfaceBitmap) + ".png") } ?: ""

    /**
     * Returns what saveBitmap returns for the given path.
     */
    fun saveStrokeBitmap(bitmap: Bitmap, path: String): String = saveBitmap(bitmap, path)

    /** A key for the picture's content (see BitmapHashes), or a time stamp when it has none. */
    fun getStrokeBitmapKey(bitmap: Bitmap): String = bitmaputil.BitmapHashes.hash(bitmap) ?: System.currentTimeMillis().toString()

    /** Where the stroke result of the layer's picture is kept, in materialDir (else the work folder). */
    fun getStrokeResultPath(path: String, layerId: String, bitmap: Bitmap, materialDir: String): String =
        strokePath(materialDir, "stroke_result_", layerId, bitmap)

    /** Where the outline picture of the layer's picture is kept. */
    fun getStrokeOutputPath(path: String, layerId: String, bitmap: Bitmap, materialDir: String): String =
        strokePath(materialDir, "stroke_output_", layerId, bitmap)

    /** Where the stroke edit of the layer's picture is kept. */
    fun getStrokeEditPath(path: String, layerId: String, bitmap: Bitmap, materialDir: String): String =
        strokePath(materialDir, "stroke_edit_", layerId, bitmap)

    /**
     * An empty materialDir falls back to workDir. For example, "/m", "stroke_edit_", "L1" and key
     * "k" give "/m/stroke_edit_L1_k.png".
     */
    private fun strokePath(materialDir: String, prefix: String, layerId: String, bitmap: Bitmap): String {
        val dir = materialDir.ifEmpty { workDir ?: "" }
        return java.io.File(dir, prefix + layerId + "_" + getStrokeBitmapKey(bitmap) + ".png").absolutePath
    }

    /** The subject's mask of the layer (its cut-out), or null when it has none. */
    fun getCellBitmap(cellView: IStaticCellView): Bitmap? {
        // Serves the cached mask while it is still usable; otherwise it is read from maskPath, and
        // an empty path gives null.
        val param = getParamManager().getParam(cellView.layerId)
        param.maskBmp?.takeIf { !it.isRecycled }?.let { return it }
        return if (param.maskPath.isEmpty()) null else BitmapLoader.load(cellView.context, param.maskPath)
    }
}
