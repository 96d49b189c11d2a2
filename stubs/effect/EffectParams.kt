// Stand-in for the render SDK's effect parameter base class: each effect keeps its settings and
// applies them to a bitmap (on the CPU, in place of the GPU shader).
package effect

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorMatrix

open class EffectParams {
    var needUpdate = false
    var needDecrypt = false
    var path: String? = null
    var strength = 1f
    var isResUpdate = false
    var params: Map<String, Any?> = emptyMap()
    var uniforms: Map<String, Any?> = emptyMap()
    var isPathChanged = false
    var changed = false
    var filterPath: String? = null
    var percent = 1f
    var intensity = 1f
    var scale = 1f
    private val values = HashMap<Int, Float>()

    fun setParam(index: Int, value: Float) {
        values[index] = value
    }

    fun getParam(index: Int): Float = values[index] ?: 0f

    /**
     * The effect applied to a copy of src; the base effect leaves the picture as it is.
     */
    open fun apply(src: Bitmap): Bitmap = src

    companion object {
        const val TYPE_FILTER = 4096
        const val TYPE_BEAUTY = 0x2010
        const val TYPE_BUFFER = 8192
        const val TYPE_MAKEUP = 8224
        const val TYPE_DISPERSION = 43521

        @JvmStatic
        fun create(type: Int): EffectParams = when (type) {
            TYPE_FILTER -> effectparam.FilterParam()
            TYPE_BEAUTY -> BeautyEffect()
            TYPE_MAKEUP -> MakeupEffectParam()
            TYPE_DISPERSION -> param.DispersionParam()
            TYPE_BUFFER -> EffectParams()
            else -> effectparam.FilterParam()
        }

        /**
         * src through a 4x5 colour matrix (as android.graphics.ColorMatrix lays it out), in a new
         * bitmap.
         */
        @JvmStatic
        fun withMatrix(src: Bitmap, matrix: ColorMatrix): Bitmap {
            val m = matrix.array
            val w = src.width
            val h = src.height
            val px = IntArray(w * h)
            src.getPixels(px, 0, w, 0, 0, w, h)
            for (i in px.indices) {
                val c = px[i]
                val r = Color.red(c).toFloat()
                val g = Color.green(c).toFloat()
                val b = Color.blue(c).toFloat()
                val a = Color.alpha(c).toFloat()
                fun ch(row: Int) = (m[row * 5] * r + m[row * 5 + 1] * g + m[row * 5 + 2] * b + m[row * 5 + 3] * a + m[row * 5 + 4]).toInt().coerceIn(0, 255)
                px[i] = Color.argb(ch(3), ch(0), ch(1), ch(2))
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
        }

        /**
         * over drawn onto base (scaled to base's size) with the given opacity, in a new bitmap.
         */
        @JvmStatic
        fun blend(base: Bitmap, over: Bitmap, opacity: Float): Bitmap {
            val w = base.width
            val h = base.height
            val px = IntArray(w * h)
            base.getPixels(px, 0, w, 0, 0, w, h)
            val k = opacity.coerceIn(0f, 1f)
            for (y in 0 until h) for (x in 0 until w) {
                val o = over.getPixel(x * over.width / w, y * over.height / h)
                val f = k * Color.alpha(o) / 255f
                val c = px[y * w + x]
                px[y * w + x] = Color.argb(
                    maxOf(Color.alpha(c), (255 * f).toInt()),
                    (Color.red(c) * (1 - f) + Color.red(o) * f).toInt(),
                    (Color.green(c) * (1 - f) + Color.green(o) * f).toInt(),
                    (Color.blue(c) * (1 - f) + Color.blue(o) * f).toInt()
                )
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
        }

        /**
         * A sepia-toned colour matrix blended with the identity by strength (0 = unchanged).
         */
        @JvmStatic
        fun toneMatrix(strength: Float): ColorMatrix {
            val s = strength.coerceIn(0f, 1f)
            val sepia = floatArrayOf(
                0.393f, 0.769f, 0.189f, 0f, 0f,
                0.349f, 0.686f, 0.168f, 0f, 0f,
                0.272f, 0.534f, 0.131f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
            val identity = ColorMatrix().array
            return ColorMatrix(FloatArray(20) { identity[it] + (sepia[it] - identity[it]) * s })
        }
    }
}
