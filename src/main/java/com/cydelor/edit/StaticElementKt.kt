/*
 * Helpers on StaticElement that rewrite its local paths. Two of them recompress the effect or
 * target image to JPEG at quality 85, within a maximum size derived from the layer count, and
 * store the new path; they return false and keep the old path when compression yields null or an
 * empty path. The third builds a thumbnail from the effect path and stores it as the video thumb
 * path.
 */
package com.cydelor.edit

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import com.cydelor.base.bean.StaticElement
import com.cydelor.base.other.BitmapCompressTool
import com.cydelor.base.other.VideoThumbTool
import com.calnonex.component.base.ComponentFactory

inline fun StaticElement.compressLocalImageEffect(context: Context): Boolean {
    // A null result becomes an empty string, so one isEmpty check covers both cases;
    // melleZaComponent must be non-null or the !! throws.
    var path = BitmapCompressTool.compressImage(
        getLocalImageEffectPath(),
        Bitmap.CompressFormat.JPEG, 85,
        BitmapCompressTool.getMaxSize(ComponentFactory.instance.melleZaComponent!!.getLayerCount()),
        true
    ) ?: ""
    if (TextUtils.isEmpty(path)) {
        return false
    } else {
        setLocalImageEffectPath(path)
    }
    return true
}

inline fun StaticElement.compressLocalImageTarget(context: Context): Boolean {
    var path = BitmapCompressTool.compressImage(
        getLocalImageTargetPath(),
        Bitmap.CompressFormat.JPEG, 85,
        BitmapCompressTool.getMaxSize(ComponentFactory.instance.melleZaComponent!!.getLayerCount()),
        true
    ) ?: ""
    if (TextUtils.isEmpty(path)) {
        return false
    } else {
        setLocalImageTargetPath(path)
    }
    return true
}

inline fun StaticElement.loadVideoThumb(context: Context): String {
    // The thumbnail path is stored and returned unchecked, even when it is empty.
    val thumbPath = VideoThumbTool.getVideoThumb(context, getLocalImageEffectPath())
    setLocalVideoThumbPath(thumbPath)
    return thumbPath
}
