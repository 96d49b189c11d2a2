package com.cydelor.base.view.aiface

import android.content.Context
import android.graphics.Bitmap
import android.media.FaceDetector

/** Makes the face counter the gallery sorts photos with (the platform face detector). */
object FaceDetectorFactory {
    @JvmStatic
    fun create(context: Context): Detector = Detector()

    class Detector {
        /** How many faces (up to 4) [bitmap] shows. */
        fun detect(bitmap: Bitmap): Int {
            // The detector needs RGB_565 and an even width.
            val width = bitmap.width - bitmap.width % 2
            if (width < 2 || bitmap.height < 2) return 0
            val source = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.height).copy(Bitmap.Config.RGB_565, false)
            val faces = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
            val count = FaceDetector(width, source.height, MAX_FACES).findFaces(source, faces)
            source.recycle()
            return count
        }

        fun destroy() {}
    }

    private const val MAX_FACES = 4
}
