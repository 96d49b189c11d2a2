/*
 * Stores video-segment results per layer in the host's param manager and runs segmentation for a
 * layer's source image. Saving reads the layer's param, sets the bitmap and optional path, writes
 * it back, then marks the layer's action type. The two handlers either segment with
 * VideoSegment.segmentMask or with bmpEdit.doVideoSegment. Both compare the given taskUid with the
 * component's current task uid for the layer and skip saving when they differ. Both report the
 * outcome through finishBlock.
 */
package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import com.lanrovo.videobase.util.isImageSuffix
import com.lanrovo.videosegment.video.codec.VideoSegment
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.IVideoSegmentEditParam
import com.calnonex.component.base.component.edit.param.VideoSegmentEditParam
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import videoframe.VideoFrameUtil

interface VideoSegmentInterface : MelleZaHost {

    /**
     * Read-modify-write of the layer's param: p2_1 is always replaced, but an empty path leaves
     * the stored videoSegmentP2_1Path unchanged, so an earlier path survives a save without one.
     */
    fun saveVideoSegmentResult(layerId: String, videoSegmentBmp: Bitmap, videoSegmentP2_1Path: String) {
        val param = getParamManager().getParam(layerId)
        Logger2.log("edit_param", "videoSegmentBmp isMutable = ${videoSegmentBmp.isMutable}")
        param.p2_1 = videoSegmentBmp
        if (videoSegmentP2_1Path.isNotEmpty()) {
            param.videoSegmentP2_1Path = videoSegmentP2_1Path
        }
        getParamManager().putParam(layerId, param)
        getParamManager().setActionType(layerId, ActionType.VIDEO_SEGMENT)
    }

    /**
     * Launches a new IO-dispatcher scope, so the callback runs on an IO thread after putParam and
     * setActionType, not on the caller's thread.
     */
    fun saveVideoSegmentResultAsync(layerId: String, sourceBmp: Bitmap, path: String, result: (() -> Unit)? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            saveVideoSegmentResult(layerId, sourceBmp, path)
            result?.invoke()
        }
    }

    fun getVideoSegmentEditParam(layerId: String): IVideoSegmentEditParam {
        // Unchecked cast; throws ClassCastException if the layer's param does not implement
        // IVideoSegmentEditParam.
        return getParamManager().getParam(layerId) as IVideoSegmentEditParam
    }

    fun handleLayerDefaultVideoSegment(
        taskUid: String?, bitmap: Bitmap?, cellView: IStaticCellView,
        actions: ArrayList<IAction>, action: IAction,
        finishBlock: (String, ActionResult, String?) -> Unit
    ) {
        // A null or recycled bitmap reports failure synchronously on the caller's thread, before
        // any coroutine starts.
        if (bitmap == null || bitmap.isRecycled) {
            finishBlock.invoke(
                cellView.layerId, ActionResult(false, action), taskUid
            )
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            // Non-image sources are converted to an image path before segmenting
            val p1Path = cellView.staticElement!!.localImageSrcPath ?: run {
                finishBlock.invoke(cellView.layerId, ActionResult(false, action), taskUid)
                return@launch
            }
            // A path with an image suffix is loaded directly; any other path is replaced by a
            // frame path extracted from it.
            val loadPath = if (isImageSuffix(p1Path)) {
                p1Path
            } else VideoFrameUtil.extractFramePath(
                cellView.context,
                p1Path,
                540
            )

            // The single map entry pairs the path to load with the original source path.
            val videoSegment = VideoSegment(
                cellView.context,
                mapOf(Pair(loadPath, p1Path))
            )
            Logger2.log("edit_param", "handle default video segment")
            videoSegment.segmentMask {
                // The first result is acted on only when its path matches loadPath.
                it[0].apply {
                    if (path == loadPath) {
                        if (success) {
                            // A result for a task that is no longer the layer's current one is
                            // discarded as a failure.
                            if (taskUid == ComponentFactory.instance.melleZaComponent!!
                                    .getTaskUid(cellView.layerId)
                            ) {
                                CoroutineScope(Dispatchers.IO).launch {
                                    // A mutable ARGB_8888 copy is stored, not the caller's bitmap;
                                    // the saved path is the original p1Path, while the element's
                                    // source switches to loadPath.
                                    val cachedBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                                    saveVideoSegmentResult(cellView.layerId, cachedBmp, p1Path)
                                    cellView.staticElement!!.localImageSrcPath = loadPath
                                    videoSegment.destroy()
                                    finishBlock.invoke(
                                        cellView.layerId,
                                        ActionResult(true, action),
                                        taskUid
                                    )
                                }
                            } else {
                                // The segmenter is released on every reported outcome before
                                // finishBlock runs.
                                videoSegment.destroy()
                                finishBlock.invoke(
                                    cellView.layerId, ActionResult(false, action), taskUid
                                )
                            }
                        } else {
                            videoSegment.destroy()
                            finishBlock.invoke(
                                cellView.layerId, ActionResult(false, action), taskUid
                            )
                        }
                    }
                }
            }
        }
    }

    fun handleVideoSegment(
        taskUid: String?,
        context: Context,
        cellView: IStaticCellView,
        layId: String,
        sourceBmp: Bitmap,
        finishBlock: (String?) -> Unit
    ) {
        val videoSegmentEdit = getParamManager().getParam(layId)
        // When a segment path was saved earlier, the bitmap is reloaded from it and segmentation
        // is skipped; sourceBmp is unused on this branch.
        if (!TextUtils.isEmpty(videoSegmentEdit.videoSegmentP2_1Path)) {
            videoSegmentEdit.p2_1 = BitmapLoader.load(getContext(), videoSegmentEdit.videoSegmentP2_1Path)
            finishBlock.invoke(taskUid)
        } else {
            Logger2.log("edit_param", "start VideoSegment")
            val videoSegmentEditParam = VideoSegmentEditParam(
                sourceBmp,
                context,
                taskUid,
                layId
            ).apply {
                // Throws if the element or its source path is null.
                path = cellView.staticElement!!.localImageSrcPath!!
            }
            bmpEdit.doVideoSegment(videoSegmentEditParam) { segment ->
                Logger2.log("edit_param", "save VideoSegment result")
                if (segment.success) {
                    // Stale task: finish without changing the element or param.
                    if (taskUid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(layId)) {
                        finishBlock.invoke(taskUid)
                        return@doVideoSegment
                    }
                    cellView.staticElement!!.localImageSrcPath = segment.path
                    val cachedBmp = sourceBmp.copy(Bitmap.Config.ARGB_8888, true)
                    // Set on the fetched param right away, before the asynchronous save writes the
                    // param back.
                    videoSegmentEdit.p2_1 = cachedBmp
                    saveVideoSegmentResultAsync(layId, cachedBmp, segment.path) {
                        finishBlock.invoke(taskUid)
                    }
                } else {
                    // Failure is reported the same way as success: finishBlock receives only the
                    // taskUid.
                    finishBlock.invoke(taskUid)
                }
            }
        }
    }

}
