/*
 * Returns the path to a video's thumbnail image, creating and saving the thumbnail only when no
 * file exists yet at the path derived from the video path.
 */
package com.cydelor.base.other

import android.content.Context
import android.util.Log
import category.CategoryUtils
import com.cydelor.base.BaseDimens
import bitmaputil.SizedBitmapLoader
import java.io.File
import java.io.IOException
import media.VideoThumbnails

object VideoThumbTool {

    @JvmStatic
    fun getVideoThumb(mContext: Context, filePath: String?): String {
        if (filePath == null) return ""
        val saveFilePath = CategoryUtils.getVideoThumbPath(mContext, filePath)
        if (File(saveFilePath).exists()) {
            return saveFilePath
        }
        // 创建缩略图
        val start = System.currentTimeMillis()
        val thumbBitmap = VideoThumbnails.getVideoThumbnail(mContext, filePath, BaseDimens.videoThumbSize)
        // A failed save is only printed, and the path is still returned; if no file got written,
        // the next call tries again.
        try {
            SizedBitmapLoader.saveBitmap(thumbBitmap, saveFilePath)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val elapse = System.currentTimeMillis() - start
        Log.d("BitmapEditTool", "Get video thumb.save elapse ${elapse}ms. path=${saveFilePath}")

        return saveFilePath
    }
}
