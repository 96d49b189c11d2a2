package cartoon

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.ai.constants.CloudErrorCode
import facefusion.FaceFusionResult2

/**
 * The local cartoon effect of a template layer: the picture's colours reduced to a few flat
 * levels (fewer for the whole-picture style than for the soft one).
 */
object CartoonProcessor {
    @JvmStatic
    fun createCartoonPic(context: Context?, bitmap: Bitmap?, wholePicture: Boolean, keepAlpha: Boolean): FaceFusionResult2 {
        if (bitmap == null || bitmap.isRecycled) return FaceFusionResult2(null, false, CloudErrorCode.INPUT_BITMAP_IS_NULL)
        val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val levels = if (wholePicture) 4 else 6
        val step = 255 / (levels - 1)
        val pixels = IntArray(out.width * out.height)
        out.getPixels(pixels, 0, out.width, 0, 0, out.width, out.height)
        for (i in pixels.indices) {
            val p = pixels[i]
            val a = if (keepAlpha) p ushr 24 else 0xFF
            val r = ((p shr 16 and 0xFF) + step / 2) / step * step
            val g = ((p shr 8 and 0xFF) + step / 2) / step * step
            val b = ((p and 0xFF) + step / 2) / step * step
            pixels[i] = (a shl 24) or (r.coerceAtMost(255) shl 16) or (g.coerceAtMost(255) shl 8) or b.coerceAtMost(255)
        }
        out.setPixels(pixels, 0, out.width, 0, 0, out.width, out.height)
        return FaceFusionResult2(out, true, null)
    }
}
