/*
 * Works out the output dimensions from the video's info and hands transcoding to
 * VideoClipTranscoder, which delivers the output path to the callback. A null context reports null
 * instead.
 */
package com.lanbetec.video

import android.content.Context
import com.melnetor.gallery.data.VideoInfo
import media.VideoThumbnails
import com.cydelor.base.other.VideoClipTranscoder
import category.CategoryUtils

public class VideoCompressor {

    companion object {
        private const val TAG = "MvPhotosList"
        private const val DEFAULT_TIMEOUT = 3000

        fun compressVideo(
            context: Context?,
            path: String?,
            info: VideoInfo,
            duration: Int,
            callback: ((String?) -> Unit)?,
        ) {
            val outSize = VideoThumbnails.getVideoSize(info)
            val compressRatioSize = VideoThumbnails.compressSize(outSize)
            var width = outSize.x
            var height = outSize.y
            // Width and height come from compressSize's result only when it differs from the
            // original size.
            if (compressRatioSize != outSize) {
                width = compressRatioSize.x
                height = compressRatioSize.y
            }
            // The output path is computed before the context check, so it is requested even when
            // no transcoding follows.
            val videoOutFileLocalPath =
                CategoryUtils.getVideoOutFilePath(context, 0, duration)
            if (context != null) {
                VideoClipTranscoder.transcode(
                    context,
                    path,
                    videoOutFileLocalPath,
                    info.startTime,
                    0,
                    width, height, duration,
                    null,
                    callback
                )
            } else {
                // This null is the failure signal that compressVideoAndNotify catches with its
                // empty-path test.
                callback?.invoke(null)
            }
        }
    }
}
