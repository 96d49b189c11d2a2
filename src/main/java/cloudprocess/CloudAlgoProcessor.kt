package cloudprocess

import android.content.Context
import android.graphics.Bitmap
import faceeffect.FaceEffectProcessor
import facefusion.FaceFusionResult2

/** A cloud algorithm action of a style-transfer edit, run as a face effect (see FaceEffectProcessor). */
object CloudAlgoProcessor {
    @JvmStatic
    fun process(
        context: Context?, bitmap: Bitmap?, actionPath: String?, params: Map<String, String>?,
        cloudAlgoPath: String?, actionCloudalgoPath: String?
    ): FaceFusionResult2 = FaceEffectProcessor.createFaceEffect(context, bitmap, actionPath, params, cloudAlgoPath, actionCloudalgoPath)
}
