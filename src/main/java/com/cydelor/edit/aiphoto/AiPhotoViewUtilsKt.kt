/*
 * Helpers for the photo screens: cropping a bitmap to a crop view's rectangle and saving it as a
 * file, fading the views referenced by a constraint group in or out, reading preview URLs and
 * flags from a possibly null template item, and deferring view work until layout or until two
 * posts later.
 */
package com.cydelor.edit.aiphoto

import android.graphics.Bitmap
import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.doOnLayout
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.common.utils.Logger2
import com.cydelor.editor.util.ImageUtil
import cropview.CropImageView

fun cropBitmap(cropView: CropImageView, bitmap: Bitmap, minW: Int, minH: Int): String? {
    // 获取裁剪框的Rect
    val rectF = cropView.transformRectF
    // Returns null without cropping when the crop view has no rectangle, or when that rectangle is
    // narrower than minW or shorter than minH.
    if (rectF != null && rectF.width() >= minW && rectF.height() >= minH) {
        val croppedBitmap = ImageUtil.crop(bitmap, rectF)
        if (croppedBitmap != null && !croppedBitmap.isRecycled) {
            val width = bitmap.width
            val height = bitmap.height
            val croppedWidth = croppedBitmap.width
            val croppedHeight = croppedBitmap.height
            Logger2.log(
                "AiPhotoVideoHugPage",
                "crop done, Crop Rect = $rectF ; w=$width , h=$height ; then w=$croppedWidth , h=$croppedHeight"
            )
            return ImageUtil.saveBitmap(cropView.context, croppedBitmap, "png", 100)
                .let {
                    croppedBitmap.recycle()
                    return@let ImageUtil.toFile(cropView.context, it)?.absolutePath
                }
        }
    }

    return null
}

fun Group.fadeOutReferencedViews(sceneRoot: ConstraintLayout) {
    (getReferencedIds()).forEach { viewId ->
        sceneRoot.getViewById(viewId)?.apply {
            // Alpha is set to 1 first so the 250 ms fade starts from fully visible; ids not found
            // under sceneRoot are skipped.
            alpha = 1f
            animate().alpha(0f).setDuration(250).setInterpolator(AccelerateInterpolator()).start()
        }
    }
}

val TemplateItem?.lastFrameUrl: String
    get() = this?.v3PreviewUrl ?: ""

// 取v5预览地址中第一个'#'之前的部分
val TemplateItem?.presetUrl: String?
    get() = this?.v5PreviewUrl?.split('#')?.getOrNull(0)

/**
 * True unless extraObject.single is true, so a null item or a missing flag counts as supporting
 * several images.
 */
val TemplateItem?.supportMultiImages: Boolean
    get() = !(this?.extraObject?.single ?: false)

val TemplateItem?.isFrameAiVideo: Boolean
    get() = this?.extraObject?.frame ?: false

/** Runs [action] once the view is laid out (at once when it already is and no layout is pending). */
fun View.runAfterLayout(action: () -> Unit) = doOnLayout { action() }

// 连续两次post，在下下一帧执行
fun View.post2(runnable: Runnable) {
    this.post {
        this.post { runnable.run() }
    }
}

fun Group.fadeInReferencedViews(sceneRoot: ConstraintLayout) {
    (getReferencedIds()).forEach { viewId ->
        sceneRoot.getViewById(viewId)?.apply {
            alpha = 0f
            animate().alpha(1f).setDuration(250).setInterpolator(AccelerateInterpolator()).start()
        }
    }
}
