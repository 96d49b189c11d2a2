// Stand-in for the render SDK's dispersion parameters (param.DispersionParam): the subject's mask
// and the particle settings; applying it fades the subject's pixels into the background by
// strength and alpha.
package param

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF

class DispersionParam : effect.EffectParams() {
    var srcBitmap: Bitmap? = null
    var maskBitmap: Bitmap? = null
    var defaultBitmap: Bitmap? = null
    var fragmentBitmap: Bitmap? = null
    var bitmapChanged = false
    var alpha = 1f
    var pointSize = 1f
    var divideNumber = 1
    var anchor: PointF? = null
    var reverse = false
    var renderWidth = 0
    var renderHeight = 0

    override fun apply(src: Bitmap): Bitmap {
        val mask = maskBitmap ?: return src
        val w = src.width
        val h = src.height
        val m = com.cydelor.facesegment.FaceSegmentEngine.scaleNearest(mask, w, h)
        val px = IntArray(w * h)
        val mk = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        m.getPixels(mk, 0, w, 0, 0, w, h)
        val step = maxOf(1, divideNumber)
        val fade = (strength * alpha).coerceIn(0f, 1f)
        for (i in px.indices) {
            val inSubject = Color.alpha(mk[i]) > 0
            if (inSubject != reverse && (i / w + i % w) % (step + 1) == 0) {
                val c = px[i]
                px[i] = Color.argb((Color.alpha(c) * (1 - fade)).toInt(), Color.red(c), Color.green(c), Color.blue(c))
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
    }
}
