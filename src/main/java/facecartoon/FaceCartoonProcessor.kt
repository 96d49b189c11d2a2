package facecartoon

import android.content.Context
import android.graphics.Bitmap
import cartoon.CartoonProcessor
import facefusion.FaceFusionResult2

/** The cartoon effect of a style-transfer action (see CartoonProcessor). */
object FaceCartoonProcessor {
    @JvmStatic
    fun process(context: Context?, bitmap: Bitmap?, wholePicture: Boolean, keepAlpha: Boolean): FaceFusionResult2 =
        CartoonProcessor.createCartoonPic(context, bitmap, wholePicture, keepAlpha)
}
