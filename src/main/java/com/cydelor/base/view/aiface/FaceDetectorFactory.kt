package com.cydelor.base.view.aiface

import android.content.Context
import android.graphics.Bitmap
import com.lanrovo.facedetect.FaceDetectEngine

/** Makes the face counter the gallery sorts photos with (the face detection engine). */
object FaceDetectorFactory {
    @JvmStatic
    fun create(context: Context): Detector = Detector(context)

    class Detector(private val context: Context) {
        /** How many faces [bitmap] shows. */
        fun detect(bitmap: Bitmap): Int = FaceDetectEngine.detect(context, bitmap).count

        fun destroy() {}
    }
}
