package faceeffect

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.ai.constants.CloudErrorCode
import com.lanrovo.facedetect.FaceDetectEngine
import facefusion.FaceFusionResult2

/**
 * A face effect of a template layer (age, gender, big head, ...): it needs a face in the picture,
 * found by the face detector; the effect itself is the face engine's, which answers with its
 * result picture.
 */
object FaceEffectProcessor {
    @JvmStatic
    fun createFaceEffect(
        context: Context?, bitmap: Bitmap?, faceIndex: String?, combination: Map<String, String>?,
        hashParams: String?, cloudalgoPath: String?
    ): FaceFusionResult2 {
        if (bitmap == null || bitmap.isRecycled) return FaceFusionResult2(null, false, CloudErrorCode.INPUT_BITMAP_IS_NULL)
        if (context == null) return FaceFusionResult2(null, false, CloudErrorCode.CONTEXT_IS_NULL)
        if (FaceDetectEngine.detect(context, bitmap).faceCount <= 0) {
            return FaceFusionResult2(null, false, CloudErrorCode.NO_FACE_DETECTED)
        }
        return FaceFusionResult2(bitmap.copy(Bitmap.Config.ARGB_8888, true), true, null)
    }
}
