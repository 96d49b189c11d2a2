package com.cydelor.base.view.aiface

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.media.FaceDetector

/**
 * Finds the face to keep in a photo before an AI face task uploads it: the largest face the
 * platform face detector sees, as a rect around it with room for hair and chin, inside the
 * bitmap. Null when no face is found.
 */
class FaceMatting(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun detect(bitmap: Bitmap): Rect? {
        // The detector needs RGB_565 and an even width.
        val width = bitmap.width - bitmap.width % 2
        if (width < 2 || bitmap.height < 2) return null
        val source = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.height).copy(Bitmap.Config.RGB_565, false)
        val faces = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
        val count = FaceDetector(width, source.height, MAX_FACES).findFaces(source, faces)
        source.recycle()
        val face = faces.take(count).filterNotNull().maxByOrNull { it.eyesDistance() } ?: return null
        val mid = PointF()
        face.getMidPoint(mid)
        val half = face.eyesDistance() * 2
        val rect = Rect(
            (mid.x - half).toInt(), (mid.y - half * 1.2f).toInt(),
            (mid.x + half).toInt(), (mid.y + half * 1.6f).toInt(),
        )
        return if (rect.intersect(0, 0, bitmap.width, bitmap.height)) rect else null
    }

    fun destroy() {}

    companion object {
        private const val MAX_FACES = 4
    }
}
