// Stand-in for the render SDK's beauty parameters (effect.BeautyEffect): parameter 0 whitens
// (brightens) and parameter 1 smooths the picture, each from 0 to 1.
package effect

import android.graphics.Bitmap
import android.graphics.ColorMatrix

class BeautyEffect : EffectParams() {
    override fun apply(src: Bitmap): Bitmap {
        val white = getParam(0).coerceIn(0f, 1f)
        val smooth = getParam(1).coerceIn(0f, 1f)
        val lift = 40f * white
        var out = withMatrix(src, ColorMatrix(floatArrayOf(
            1f, 0f, 0f, 0f, lift,
            0f, 1f, 0f, 0f, lift,
            0f, 0f, 1f, 0f, lift,
            0f, 0f, 0f, 1f, 0f
        )))
        if (smooth > 0f) {
            val blurred = out.copy(Bitmap.Config.ARGB_8888, true)
            com.cydelor.facesegment.FaceSegmentEngine.boxBlur(blurred, maxOf(1, (smooth * 3).toInt()))
            out = blend(out, blurred, smooth)
        }
        return out
    }
}
