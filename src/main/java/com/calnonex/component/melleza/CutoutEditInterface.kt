/*
 * Turns segmentation and cutout results into per-layer edit parameters for the host's static
 * cells. runSegmentation, cutoutWithParam and cutoutFromCellView start a job. They drop or stop on
 * missing results, and cutoutFromCellView also drops results whose task uid no longer matches the
 * layer's current one. Results then go to a save helper, which writes mask and segment bitmaps
 * under workDir on Dispatchers.Default. Back on the main thread, the matching set*Params helper
 * mutates the layer's param from getParamManager, puts it back and records an ActionType. Files
 * are written before params are set, so the stored paths name files whose writes have already run.
 */
package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import bitmaputil.BitmapHashes
import bitmaputil.SizedBitmapLoader
import facefusion.FaceFusionResult2
import com.cydelor.ai.constants.CloudErrorCode
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.CutoutEditParam
import com.calnonex.component.base.component.edit.param.ICutoutEditParam
import com.calnonex.component.base.component.segment.KSizeLevel
import com.calnonex.component.base.component.segment.SegmentConfig
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.melleza.view.StaticModelCellView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import host.HostConfig

interface CutoutEditInterface : MelleZaHost {

    /** The layer's param with its mask, even without p2_1 (see getMaskedCutoutParam). */
    fun getCutoutEditParam2(layerId: String): ICutoutEditParam? = getMaskedCutoutParam(layerId)

    /**
     * Returns null when the layer has no cell view or when p2_1 is neither held in memory nor
     * loadable from the layer's SEGMENT edit path. A recycled bitmap counts as missing and is
     * reloaded, and loaded bitmaps are cached back on the param so later calls reuse them.
     */
    fun getCutoutParam(layerId: String): ICutoutEditParam? {
        val cellView = getCellViewViaLayerId(layerId) ?: return null
        val param = getParamManager().getParam(layerId)
        val context = cellView.context
        val p2_1 =
            param.p2_1?.takeUnless { it.isRecycled } ?: BitmapLoader.load(
                context,
                getParamManager().getEditPath(layerId, ActionType.SEGMENT)
            )
        val maskBmp = param.maskBmp?.takeUnless { it.isRecycled } ?: BitmapLoader.load(context, param.maskPath)
        // Both loads run before this check, so when p2_1 is missing the param is left unchanged
        // and the loaded mask is discarded.
        if (p2_1 == null) return null
        param.p2_1 = p2_1
        param.maskBmp = maskBmp
        return param
    }

    /**
     * Returns null only when the cell view is missing; otherwise returns the param even if the
     * mask could not be loaded, in which case maskBmp is stored as whatever the loader returned.
     */
    fun getMaskedCutoutParam(layerId: String): ICutoutEditParam? {
        val cellView = getCellViewViaLayerId(layerId) ?: return null
        val param = getParamManager().getParam(layerId)
        val context = cellView.context
        val maskBmp = param.maskBmp?.takeUnless { it.isRecycled } ?: BitmapLoader.load(context, param.maskPath)
        param.maskBmp = maskBmp
        return param
    }

    /**
     * Names the file after the bitmap's content hash, so identical masks map to one file and
     * ensureThumbMaskFile can skip rewriting it. A blank hash falls back to the current millis, so
     * that name is not reused later. Returns an empty string without a workDir. The dir is joined
     * without a separator: dir "/w/" and hash "ab12" give "/w/thumb_mask_orgab12.png".
     */
    private fun makeThumbMaskOrgPath(bitmap: Bitmap): String {
        val dir = workDir ?: return ""
        val key = BitmapHashes.hash(bitmap)
        return if (key.isNullOrBlank()) {
            dir + "thumb_mask_org" + System.currentTimeMillis() + ".png"
        } else {
            dir + "thumb_mask_org" + key + ".png"
        }
    }

    /**
     * Runs in uiScope. The mask write is sent to Dispatchers.Default and awaited, so the coroutine
     * suspends instead of blocking the UI thread, and the params are then set back in uiScope's
     * context.
     */
    private fun saveAutoSegmentResult(
        cellView: IStaticCellView, maskBitmap: Bitmap, orgMaskBitmap: Bitmap?, sourceBitmap: Bitmap,
        segmentBitmap: Bitmap, kSizeLevel: KSizeLevel, onComplete: (() -> Unit)? = null
    ) {
        uiScope.launch {
            val saveMaskJob = async(Dispatchers.Default) { ensureThumbMaskFile(maskBitmap) }
            val maskImgPath = saveMaskJob.await() ?: ""
            cellView.maskImgPath = maskImgPath
            // The one saved path is used as both mask and original mask path. The empty p2Path
            // leaves any earlier p2Path in place, because setSegmentParams skips empty strings.
            setSegmentParams(
                cellView.layerId,
                segmentBitmap,
                sourceBitmap,
                maskImgPath,
                maskImgPath,
                cellView.staticElement!!.localImageSrcPath ?: "",
                "",
                maskBitmap,
                kSizeLevel
            )
            getParamManager().setMaskResult(cellView.layerId, maskBitmap, maskImgPath)
            onComplete?.invoke()
        }
    }

    /**
     * A null source reports INPUT_BITMAP_IS_NULL through the callback at once and starts nothing.
     * Otherwise segmentation runs on a mutable ARGB_8888 copy, and that copy later becomes the
     * layer's p2_1.
     */
    fun runSegmentation(
        taskUid: String?, srcBmpTemp: Bitmap?, cellView: IStaticCellView, newSize: Int,
        kSizeLevel: KSizeLevel, callback: ((Bitmap?, Bitmap?, String?, FaceFusionResult2?) -> Unit)?
    ) {
        Logger2.log("edit_param", "start handle Segment")
        val context = cellView.context
        if (srcBmpTemp == null) {
            callback?.invoke(
                null,
                null,
                taskUid,
                FaceFusionResult2(null, false, CloudErrorCode.INPUT_BITMAP_IS_NULL)
            )
            return
        }
        val srcBmpCopyP2_1 = srcBmpTemp.copy(Bitmap.Config.ARGB_8888, true)
        val segmentComponent = ComponentFactory.instance.segmentComponent!!
        val segmentHost: String = HostConfig.getInstance().segmentHost
        // The caller's kSizeLevel reaches segmentation only through this ksize in the config,
        // because the segmentation call itself is given KSizeLevel.NONE.
        val ksize = segmentComponent.getSmoothBlurKsize(srcBmpCopyP2_1, kSizeLevel)
        // newSize fills all three size arguments of the config.
        val config = SegmentConfig(context, newSize, newSize, newSize, 31.25f, segmentHost, ksize)
        segmentComponent.setSegmentConfig(config)
        // Note the mapping: the lambda's inputBitmap goes to the callback first and is stored as
        // the layer's mask, while its maskBmp goes second and is stored as the segment (p2).
        segmentComponent.simpleSegmentWithoutUI(context, srcBmpCopyP2_1, newSize, KSizeLevel.NONE, 1, false) { maskBmp, inputBitmap, thumbBitmap, faceResult ->
            Logger2.log("edit_param", "start save Segment result")
            val component = ComponentFactory.instance.melleZaComponent!!
            // A newer task has taken over this layer, so this result is dropped
            if (taskUid != component.getTaskUid(cellView.layerId)) {
                // A stale result still reports faceResult with null bitmaps, so the caller can
                // finish the task without saving anything.
                callback?.invoke(null, null, taskUid, faceResult)
                return@simpleSegmentWithoutUI
            }
            // If any of the three bitmaps is missing, the callback gets nulls and nothing is
            // saved.
            if (maskBmp == null || inputBitmap == null || thumbBitmap == null) {
                callback?.invoke(null, null, taskUid, faceResult)
            } else {
                // The callback fires before the save coroutine is launched, so the caller cannot
                // assume the layer's param is already updated.
                callback?.invoke(inputBitmap, maskBmp, taskUid, faceResult)
                saveAutoSegmentResult(
                    cellView = cellView,
                    maskBitmap = inputBitmap,
                    orgMaskBitmap = null,
                    sourceBitmap = srcBmpCopyP2_1,
                    segmentBitmap = maskBmp,
                    kSizeLevel = kSizeLevel,
                    onComplete = { }
                )
            }
        }
    }

    /**
     * Writes the input path, mask color and smoothing level into the layer's param before cutting.
     * A null cutoutColor falls back to ComponentBaseConfig.defaultMaskColor. The result is saved
     * asynchronously, and finishBlock runs on the main thread after the params are set.
     */
    fun cutoutWithParam(
        context: Context,
        layerId: String,
        inputBmpPath: String,
        sourceBmp: Bitmap,
        cutoutColor: Int?,
        kSizeLevel: KSizeLevel,
        finishBlock: (FaceFusionResult2?) -> Unit
    ) {
        val param = getParamManager().getParam(layerId)
        param.inputBmpPath = inputBmpPath
        param.maskColor = cutoutColor ?: ComponentBaseConfig.defaultMaskColor
        param.ksizeLevel = kSizeLevel
        val component = ComponentFactory.instance.melleZaComponent!!
        // The layer's current task uid is read here and travels with the edit param.
        val taskUid = component.getTaskUid(layerId)
        val editParam = CutoutEditParam(sourceBmp, context, taskUid, layerId)
        editParam.maskColor = param.maskColor // 使用config里的配置参数
        editParam.kSizeLevel = kSizeLevel
        // Mapping into the save call: the lambda's inputBitmap becomes the mask, thumbBitmap the
        // original mask and maskBmp the segment bitmap.
        bmpEdit.doCutout(editParam) { maskBmp, inputBitmap, thumbBitmap, faceResult2 ->
            if (maskBmp == null || inputBitmap == null || thumbBitmap == null) return@doCutout
            if (inputBitmap.isRecycled || maskBmp.isRecycled || thumbBitmap.isRecycled) return@doCutout
            saveSegmentParamResultAsync(
                layerId,
                inputBitmap,
                thumbBitmap,
                maskBmp,
                sourceBmp,
                inputBmpPath,
                kSizeLevel,
                true
            ) {
                finishBlock(faceResult2)
            }
        }
    }

    /**
     * Same flow as cutoutWithParam, but with the caller's task uid and a staleness check. The
     * staticElement and its localImageSrcPath must be non-null, or the `!!` throws.
     * hasCutoutAction chooses between async file saving and immediate in-memory param setting.
     */
    fun cutoutFromCellView(
        taskUid: String?,
        cellView: IStaticCellView,
        layId: String,
        sourceBmp: Bitmap,
        cutoutColor: Int?,
        kSizeLevel: KSizeLevel,
        hasCutoutAction: Boolean,
        finishBlock: (String?, FaceFusionResult2?) -> Unit
    ) {
        val param = getParamManager().getParam(layId)
        val inputBmpPath = cellView.staticElement!!.localImageSrcPath!!
        param.inputBmpPath = inputBmpPath
        param.maskColor = cutoutColor ?: ComponentBaseConfig.defaultMaskColor
        param.ksizeLevel = kSizeLevel
        val editParam = CutoutEditParam(sourceBmp, cellView.context, taskUid, layId)
        editParam.maskColor = param.maskColor // 使用config里的配置参数
        editParam.kSizeLevel = kSizeLevel
        bmpEdit.doCutout(editParam) { maskBmp, inputBitmap, thumbBitmap, faceResult2 ->
            val component = ComponentFactory.instance.melleZaComponent!!
            // When a newer task owns the layer, this result's bitmaps are recycled. finishBlock
            // still gets the old taskUid so the caller can match and discard it.
            if (taskUid != component.getTaskUid(layId)) {
                SizedBitmapLoader.recycleBitmaps(maskBmp, inputBitmap, thumbBitmap)
                finishBlock.invoke(taskUid, faceResult2)
                return@doCutout
            }
            // A result that is current but missing or recycled returns without calling
            // finishBlock.
            if (maskBmp == null || inputBitmap == null || thumbBitmap == null) return@doCutout
            if (inputBitmap.isRecycled || maskBmp.isRecycled || thumbBitmap.isRecycled) return@doCutout
            // The path is read again when the result arrives, not taken from the start of the
            // call.
            val localImageSrcPath = cellView.staticElement!!.localImageSrcPath!!
            saveSegmentParamResultAsync(
                layId,
                inputBitmap,
                thumbBitmap,
                maskBmp,
                sourceBmp,
                localImageSrcPath,
                kSizeLevel,
                hasCutoutAction
            ) {
                finishBlock(taskUid, faceResult2)
            }
        }
    }

    /**
     * Writes the mask and original mask files at the same time on Dispatchers.Default, then sets
     * params and the mask result on Main. cellView.maskImgPath is assigned even when empty, while
     * setSegmentParams keeps the earlier param paths in that case.
     */
    fun saveAutoSegmentResultAsync(
        cellView: IStaticCellView,
        maskBitmap: Bitmap,
        orgMaskBitmap: Bitmap,
        sourceBitmap: Bitmap,
        segmentBitmap: Bitmap,
        kSizeLevel: KSizeLevel,
        onComplete: (() -> Unit)? = null
    ) {
        // This scope is not tied to uiScope, so nothing here cancels the job once started.
        CoroutineScope(Dispatchers.Default).launch {
            val saveMaskJob = async {
                ensureThumbMaskFile(maskBitmap)
            }
            val saveOrgMaskJob = async {
                ensureThumbMaskFile(orgMaskBitmap)
            }
            // Both jobs are started before either is awaited, so the two writes overlap.
            val maskImgPath = saveMaskJob.await() ?: ""
            val maskOrgImgPath = saveOrgMaskJob.await() ?: ""
            cellView.maskImgPath = maskImgPath
            val inputBmpPath = cellView.staticElement!!.localImageSrcPath ?: ""
            withContext(Dispatchers.Main) {
                setSegmentParams(
                    cellView.layerId,
                    segmentBitmap,
                    sourceBitmap,
                    maskImgPath,
                    maskOrgImgPath,
                    inputBmpPath,
                    "",
                    maskBitmap,
                    kSizeLevel
                )
                getParamManager().setMaskResult(cellView.layerId, maskBitmap, maskImgPath)
                onComplete?.invoke()
            }
        }
    }

    /**
     * Writes no files. It only reads the cell's image path, which is empty when absent, and then
     * sets ROI segment params on Main.
     */
    fun saveAutoROISegmentResultAsync(
        cellView: IStaticCellView,
        roiSourceBitmap: Bitmap,
        segmentBitmap: Bitmap,
        kSizeLevel: KSizeLevel,
        onComplete: (() -> Unit)?
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            val p2_1Path = cellView.staticElement!!.localImageSrcPath ?: ""
            withContext(Dispatchers.Main) {
                setRoiSegmentParams(cellView.layerId, segmentBitmap, roiSourceBitmap, p2_1Path)
                onComplete?.invoke()
            }
        }
    }

    /**
     * Same as the ROI variant, but it marks the face ROI flag and the ROI_SEGMENT_FACE action.
     */
    fun saveAutoRoiSegmentFaceResultAsync(
        cellView: IStaticCellView,
        sourceBitmap: Bitmap,
        segmentBitmap: Bitmap,
        kSizeLevel: KSizeLevel,
        onComplete: (() -> Unit)?
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            val p2_1Path = cellView.staticElement!!.localImageSrcPath ?: ""
            withContext(Dispatchers.Main) {
                setRoiFaceSegmentParams(cellView.layerId, segmentBitmap, sourceBitmap, p2_1Path)
                onComplete?.invoke()
            }
        }
    }

    /**
     * Saves the mask file and stores its path as the clothes mask path, not as maskPath.
     */
    fun saveAutoSegmentClothesResultAsync(
        cellView: IStaticCellView,
        maskBitmap: Bitmap,
        sourceBitmap: Bitmap,
        segmentBitmap: Bitmap,
        kSizeLevel: KSizeLevel,
        onComplete: (() -> Unit)?
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            val saveMaskJob = async {
                ensureThumbMaskFile(maskBitmap)
            }
            val maskImgPath = saveMaskJob.await() ?: ""
            cellView.maskImgPath = maskImgPath
            val p2_1Path = cellView.staticElement!!.localImageSrcPath ?: ""
            withContext(Dispatchers.Main) {
                setClothesSegmentParams(cellView.layerId, segmentBitmap, sourceBitmap, maskImgPath, p2_1Path)
                onComplete?.invoke()
            }
        }
    }

    /**
     * Saves the mask file and stores its path as the face mask path.
     */
    fun saveAutoSegmentFaceResultAsync(
        cellView: IStaticCellView,
        maskBitmap: Bitmap,
        sourceBitmap: Bitmap,
        segmentBitmap: Bitmap,
        kSizeLevel: KSizeLevel,
        onComplete: (() -> Unit)?
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            val saveMaskJob = async {
                ensureThumbMaskFile(maskBitmap)
            }
            val maskImgPath = saveMaskJob.await() ?: ""
            cellView.maskImgPath = maskImgPath
            val p2_1Path = cellView.staticElement!!.localImageSrcPath ?: ""
            withContext(Dispatchers.Main) {
                setFaceSegmentParams(cellView.layerId, segmentBitmap, sourceBitmap, maskImgPath, p2_1Path)
                onComplete?.invoke()
            }
        }
    }

    /**
     * Saves the mask file and stores its path as the sky mask path, and marks skySegment.
     */
    fun saveAutoSegmentSkyResultAsync(
        cellView: IStaticCellView,
        maskBitmap: Bitmap,
        sourceBitmap: Bitmap,
        segmentBitmap: Bitmap,
        kSizeLevel: KSizeLevel,
        onComplete: (() -> Unit)?
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            val saveMaskJob = async {
                ensureThumbMaskFile(maskBitmap)
            }
            val maskImgPath = saveMaskJob.await() ?: ""
            cellView.maskImgPath = maskImgPath
            val p2_1Path = cellView.staticElement!!.localImageSrcPath ?: ""
            withContext(Dispatchers.Main) {
                setSkySegmentParams(cellView.layerId, segmentBitmap, sourceBitmap, maskImgPath, p2_1Path)
                onComplete?.invoke()
            }
        }
    }

    /**
     * With a null or empty workDir, onComplete is still called but no files or params change.
     * Otherwise the mask and the sky result are written at the same time, and the result bitmap
     * becomes p2_1.
     */
    fun saveAutoSkyResultAsync(
        cellView: IStaticCellView,
        segImg: Bitmap,
        maskImg: Bitmap,
        skyResultImg: Bitmap,
        skyPath: String,
        onComplete: (() -> Unit)?
    ) {
        val dir = workDir
        val dirNull = dir.isNullOrEmpty()
        if (dirNull) {
            onComplete?.invoke()
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            val saveMaskJob = async(Dispatchers.Default) {
                ensureThumbMaskFile(maskImg)
            }
            // The name is millis plus 10: at millis 1000 the file is "thumb_bg_p2_1_1010.jpg".
            val p2_1Path = dir + "thumb_bg_p2_1_${System.currentTimeMillis() + 10}.jpg"
            val resultJob = async(Dispatchers.Default) {
                saveBitmap(skyResultImg, p2_1Path)
            }
            val maskPath = saveMaskJob.await() ?: ""
            // Awaiting here makes the write finish before setSkyFilterParams records the path. The
            // return value of saveBitmap is ignored.
            resultJob.await()
            setSkyFilterParams(cellView.layerId, segImg, skyResultImg, maskPath, p2_1Path)
            onComplete?.invoke()
        }
    }

    /**
     * Returns null without a workDir. An existing file with the same hash-based name is reused
     * without rewriting, and otherwise the path is returned whatever saveBitmap reports.
     */
    private fun ensureThumbMaskFile(thumbBitmap: Bitmap): String? {
        if (workDir == null) return null
        val orgMaskPath = makeThumbMaskOrgPath(thumbBitmap)
        if (orgMaskPath.isNotEmpty() && File(orgMaskPath).exists()) {
            return orgMaskPath
        }
        saveBitmap(thumbBitmap, orgMaskPath)
        return orgMaskPath
    }

    /**
     * Returns null without a workDir. When isFromMyStory is set, the given path is ignored and a
     * new timestamped name is always used; otherwise an empty path also gets one, e.g. dir +
     * "thumb_cutout_p2_<millis>.png".
     */
    fun saveSegmentBitmap(segmentBmp: Bitmap, path: String): String? {
        val dir = workDir ?: return null
        Logger2.log("edit_param", "save segment isFromMyStory?=$isFromMyStory")
        var resultPath = path
        resultPath = if (isFromMyStory) {
            dir + "thumb_cutout_p2_${System.currentTimeMillis()}.png"
        } else {
            if (resultPath.isEmpty()) {
                dir + "thumb_cutout_p2_${System.currentTimeMillis()}.png"
            } else {
                resultPath
            }
        }
        saveBitmap(segmentBmp, resultPath)
        return resultPath
    }

    /**
     * With isAsyncSaveParams, the mask, original mask and segment files are written at the same
     * time, and params are set on Main. Without it, no files are written and params are set at
     * once on the calling thread with empty paths, so the param keeps its earlier paths and the
     * mask result gets "".
     */
    fun saveSegmentParamResultAsync(
        layerId: String,
        maskBitmap: Bitmap,
        orgMaskBitmap: Bitmap,
        segmentBitmap: Bitmap,
        sourceBitmap: Bitmap,
        inputBmpPath: String,
        kSizeLevel: KSizeLevel,
        isAsyncSaveParams: Boolean,
        onComplete: (() -> Unit)?
    ) {
        if (isAsyncSaveParams) {
            CoroutineScope(Dispatchers.Default).launch {
                val maskJob = async(Dispatchers.Default) {
                    ensureThumbMaskFile(maskBitmap)
                }
                val saveOrgMaskJob = async(Dispatchers.Default) {
                    ensureThumbMaskFile(orgMaskBitmap)
                }
                val segmentJob = async(Dispatchers.Default) {
                    // An empty path makes saveSegmentBitmap pick a new timestamped name.
                    saveSegmentBitmap(segmentBitmap, "")
                }
                val maskImgPath = maskJob.await() ?: ""
                val orgMaskPath = saveOrgMaskJob.await() ?: ""
                val p2Path = segmentJob.await() ?: ""
                withContext(Dispatchers.Main) {
                    setSegmentParams(
                        layerId,
                        segmentBitmap,
                        sourceBitmap,
                        maskImgPath,
                        orgMaskPath,
                        inputBmpPath,
                        p2Path,
                        maskBitmap,
                        kSizeLevel
                    )
                    getParamManager().setMaskResult(layerId, maskBitmap, maskImgPath)
                    onComplete?.invoke()
                }
            }
        } else {
            setSegmentParams(
                layerId,
                segmentBitmap,
                sourceBitmap,
                "",
                "",
                inputBmpPath,
                "",
                maskBitmap,
                kSizeLevel
            )
            getParamManager().setMaskResult(layerId, maskBitmap, "")
            onComplete?.invoke()
        }
    }

    /**
     * Mutates the layer's param in place, always marks maskChanged and then stores it back with
     * the SEGMENT action. If the cell is a StaticModelCellView, it also updates the cell's subject
     * bitmap.
     */
    private fun setSegmentParams(
        layerId: String,
        segment: Bitmap,
        sourceBitmap: Bitmap,
        maskPath: String,
        orgMaskPath: String,
        inputBmpPath: String,
        p2Path: String,
        maskBitmap: Bitmap,
        kSizeLevel: KSizeLevel,
    ) {
        val param = getParamManager().getParam(layerId)
        param.p2 = segment
        param.p2_1 = sourceBitmap
        param.maskBmp = maskBitmap
        param.maskChanged = true
        param.ksizeLevel = kSizeLevel
        // Empty strings are skipped, so a call with empty paths keeps whatever paths the param
        // held before.
        if (inputBmpPath.isNotEmpty()) param.inputBmpPath = inputBmpPath
        if (p2Path.isNotEmpty()) param.p2Path = p2Path
        if (maskPath.isNotEmpty()) param.maskPath = maskPath
        if (orgMaskPath.isNotEmpty()) param.orgmaskPath = orgMaskPath
        getParamManager().putParam(layerId, param)
        getParamManager().setActionType(layerId, ActionType.SEGMENT)
        // the layer's cell, which the editors read the subject and its mask from, follows the new cut
        (getCellViewViaLayerId(layerId) as? StaticModelCellView)?.setSubjectBitmap(segment)
        if (maskPath.isNotEmpty()) getCellViewViaLayerId(layerId)?.maskImgPath = maskPath
    }

    /**
     * Unlike setSegmentParams, this sets p2_1Path instead of inputBmpPath and leaves the mask,
     * maskChanged and the cell view alone. Each ROI or part setter raises only its own flag, and
     * only ever to true.
     */
    private fun setRoiSegmentParams(layerId: String, segment: Bitmap, sourceBitmap: Bitmap, p2_1Path: String) {
        val param = getParamManager().getParam(layerId)
        param.p2 = segment
        param.p2_1 = sourceBitmap
        param.p2_1Path = p2_1Path
        param.roiSegment = true
        getParamManager().putParam(layerId, param)
        getParamManager().setActionType(layerId, ActionType.ROI_SEGMENT)
    }

    private fun setRoiFaceSegmentParams(layerId: String, segment: Bitmap, sourceBitmap: Bitmap, p2_1Path: String) {
        val param = getParamManager().getParam(layerId)
        param.p2 = segment
        param.p2_1 = sourceBitmap
        param.p2_1Path = p2_1Path
        param.roiFaceSegment = true
        getParamManager().putParam(layerId, param)
        getParamManager().setActionType(layerId, ActionType.ROI_SEGMENT_FACE)
    }

    private fun setClothesSegmentParams(
        layerId: String,
        segment: Bitmap,
        sourceBitmap: Bitmap,
        clothesMaskPath: String,
        p2_1Path: String
    ) {
        val param = getParamManager().getParam(layerId)
        param.p2 = segment
        param.p2_1 = sourceBitmap
        param.p2_1Path = p2_1Path
        param.clothesMaskPath = clothesMaskPath
        param.clothesSegment = true
        getParamManager().putParam(layerId, param)
        getParamManager().setActionType(layerId, ActionType.SEGMENT_CLOTHES)
    }

    private fun setFaceSegmentParams(
        layerId: String,
        segment: Bitmap,
        sourceBitmap: Bitmap,
        faceMaskPath: String,
        p2_1Path: String
    ) {
        val param = getParamManager().getParam(layerId)
        param.p2 = segment
        param.p2_1 = sourceBitmap
        param.p2_1Path = p2_1Path
        param.faceMaskPath = faceMaskPath
        param.faceSegment = true
        getParamManager().putParam(layerId, param)
        getParamManager().setActionType(layerId, ActionType.SEGMENT_FACE)
    }

    private fun setSkySegmentParams(layerId: String, segment: Bitmap, sourceBitmap: Bitmap, skyMaskPath: String, p2_1Path: String) {
        val param = getParamManager().getParam(layerId)
        param.p2 = segment
        param.p2_1 = sourceBitmap
        param.p2_1Path = p2_1Path
        param.skyMaskPath = skyMaskPath
        param.skySegment = true
        getParamManager().putParam(layerId, param)
        getParamManager().setActionType(layerId, ActionType.SEGMENT_SKY)
    }

    /**
     * Same fields as setSkySegmentParams except that no skySegment flag is set, and it records the
     * SKY_FILTER action.
     */
    private fun setSkyFilterParams(layerId: String, segment: Bitmap, sourceBitmap: Bitmap, skyMaskPath: String, p2_1Path: String) {
        val param = getParamManager().getParam(layerId)
        param.p2 = segment
        param.p2_1 = sourceBitmap
        param.p2_1Path = p2_1Path
        param.skyMaskPath = skyMaskPath
        getParamManager().putParam(layerId, param)
        getParamManager().setActionType(layerId, ActionType.SKY_FILTER)
    }
}
