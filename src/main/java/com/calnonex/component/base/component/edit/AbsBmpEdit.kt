/*
 * Subclasses implement one method per edit, and each method takes its own parameter class. The
 * result blocks have different shapes: a bitmap with a nullable string, two bitmaps, three bitmaps
 * plus a face fusion result for cutout, or a SegmentResult for video segmentation.
 */
package com.calnonex.component.base.component.edit

import android.graphics.Bitmap
import com.calnonex.component.base.component.edit.param.BgEditParam
import com.calnonex.component.base.component.edit.param.BokehEditParam
import com.calnonex.component.base.component.edit.param.CropEditParam
import com.calnonex.component.base.component.edit.param.CutoutEditParam
import com.calnonex.component.base.component.edit.param.DoubleExposureParam
import com.calnonex.component.base.component.edit.param.FilterEditParam
import com.calnonex.component.base.component.edit.param.FlipEditParam
import com.calnonex.component.base.component.edit.param.FrameEditParam
import com.calnonex.component.base.component.edit.param.STEditParam
import com.calnonex.component.base.component.edit.param.StrokeEditParam
import com.calnonex.component.base.component.edit.param.VideoSegmentEditParam
import com.lanrovo.videosegment.video.codec.SegmentResult
import facefusion.FaceFusionResult2

/**
 * The bitmap edits a static template's layers take (filter, segment, style transfer, background,
 * bokeh, stroke, double exposure, ...). Each one runs off the UI and hands its result to its block.
 */
abstract class AbsBmpEdit {
    abstract fun doFilter(filterEditParam: FilterEditParam, finisBlock: (Bitmap?, String?) -> Unit)

    abstract fun doVideoSegment(videosegment: VideoSegmentEditParam, finisBlock: (SegmentResult) -> Unit)

    abstract fun doCutout(cutoutEditParam: CutoutEditParam, finisBlock: (Bitmap?, Bitmap?, Bitmap?, FaceFusionResult2?) -> Unit)

    abstract fun doST(stEditParam: STEditParam, finisBlock: (Bitmap?, Bitmap?) -> Unit)

    abstract fun doBgReplace(bgEditParam: BgEditParam, finisBlock: (Bitmap?, Bitmap?) -> Unit)

    /**
     * The bokeh and double exposure blocks take a non-null bitmap; the blocks of the other bitmap
     * edits take a nullable one.
     */
    abstract fun doBoken(bokehEditParam: BokehEditParam, finisBlock: (Bitmap, String?) -> Unit)

    abstract fun doStroke(strokeEditParam: StrokeEditParam, finisBlock: (Bitmap?, String?) -> Unit)

    /**
     * Flip, frame and crop have no result block.
     */
    abstract fun doFlip(flipEditParam: FlipEditParam)

    abstract fun doFrame(frameEditParam: FrameEditParam)

    abstract fun doCrop(cropEditParam: CropEditParam)

    /**
     * Here the string passed with the bitmap is named taskId.
     */
    abstract fun doDoubleExposure(doubleExposureParam: DoubleExposureParam, finishBlock: (rstBmp: Bitmap, taskId: String?) -> Unit)
}
