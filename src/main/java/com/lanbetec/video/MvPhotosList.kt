/*
 * Chains compression, thumbnail generation and the element update. The compressor's callback
 * either reports failure or submits a thumbnail task to the thread pool. That task's success
 * handler writes both paths onto the element on the main thread.
 */
package com.lanbetec.video

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.melnetor.gallery.data.VideoInfo
import com.cydelor.base.bean.StaticElement
import com.cydelor.base.executors.threadpool.ThreadPool
import com.cydelor.base.executors.threadpool.task.BaseTask
import com.cydelor.base.other.VideoThumbTool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Compresses the video, then generates its thumbnail in the background and
 * updates the element and notifies the callback on the main thread.
 */
fun compressVideoAndNotify(
    context: Context,
    path: String,
    info: VideoInfo,
    element: StaticElement,
    callback: ((Boolean) -> Unit)?
) {
    VideoCompressor.compressVideo(context, path, info, element.duration.toInt()) { compressPath ->
        if (context is Activity) {
            // A finished or destroyed Activity gets no callback at all, neither true nor false.
            if (context.isDestroyed || context.isFinishing) {
                return@compressVideo
            }
        }

        // A null or empty compressed path counts as failure, since TextUtils.isEmpty treats both
        // alike.
        if (TextUtils.isEmpty(compressPath)) {
            GlobalScope.launch(Dispatchers.Main) {
                callback?.invoke(false)
            }
        } else {
            // The thumbnail is built off the caller's thread from the compressed file, not the
            // source path.
            ThreadPool.submit(object : BaseTask<String?>("generateVideoThumb") {
                override fun run(): String {
                    return VideoThumbTool.getVideoThumb(context, compressPath)
                }

                override fun onSuccess(t: String?) {
                    // Both element fields are set on the main thread before the callback sees
                    // true.
                    GlobalScope.launch(Dispatchers.Main) {
                        element.localVideoThumbPath = t
                        element.localImageEffectPath = compressPath
                        callback?.invoke(true)
                    }
                }

            })
        }
    }
}
